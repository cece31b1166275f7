/*
 * Searches an in-memory file list by name and returns the picked file's paths to the caller.
 * Callers fill the static CATEGORY_DATA before starting; the search only scans that list. Match
 * options are loaded from Configurations in onCreate, and the rule screen can change them. Its
 * result updates the shared MyFileFilter and saves the options, and the new options apply from the
 * next search. Tapping a match ends the activity with RESULT_SEARCH and the file's name and id
 * paths.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterSearchFile;
import cn.fentelin.udrive.controls.MySearchBar;
import cn.fentelin.udrive.search.ActivitySearchRule;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearchCategory extends BaseActivity {
    private static final String TAG = "ActivitySearchResult";
    public static final String RESULT_NAME_PATH = "RESULT_NAME_PATH";
    public static final String RESULT_ID_PATH = "RESULT_ID_PATH";
    /**
     * The caller must check for this code, because the result is not sent as RESULT_OK.
     */
    public static final int RESULT_SEARCH = 999;
    /**
     * Static and never filled here, so if callers leave it empty every search finds nothing.
     */
    public static List<AbsFile> CATEGORY_DATA = new ArrayList<>();
    
    private MySearchBar sb;
    private TextView tv_search;
    private ViewSettingItemNavigation vsin_rules;
    private ListView lv_result;
    /**
     * The adapter keeps this list object, so each search clears and refills it in place rather
     * than replacing it.
     */
    public List<AbsFile> fileList = new ArrayList<>();
    private AdapterSearchFile adapterSearchFile;

    /**
     * One filter is reused across searches: onCreate and onActivityResult set its flags, and
     * startSearch sets its pattern.
     */
    private MyFileFilter myFilter = new MyFileFilter();

    private final int REQUEST_SEARCH_RULE = 111;

    /**
     * Kept so it can be saved with the other options in onActivityResult.
     */
    private boolean isSearchRoot = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_category);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        myFilter.caseSensitive = Configurations.isCaseSensitive();
        myFilter.wholeWordMatching = Configurations.isWholeWordMatching();
        myFilter.showFilesOnly = Configurations.isSearchFilesOnly();
        isSearchRoot = Configurations.isSearchFromRoot();
        // initActionBar must run before initView, because sb comes from the action-bar view and
        // initView calls sb.setHint.
        initActionBar();
        initView();
    }

    private void initActionBar() {

        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflaterLayout = LayoutInflater.from(this);
        View customView = inflaterLayout.inflate(R.layout.action_bar_search, null);
        actionBar.setCustomView(customView);
        sb = (MySearchBar) customView.findViewById(R.id.sb);
        tv_search = (TextView) customView.findViewById(R.id.tv_search);
        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        ImageView iv_action = (ImageView) customView.findViewById(R.id.iv_action);
        iv_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        vsin_rules = (ViewSettingItemNavigation) findViewById(R.id.vsi_rules);
        vsin_rules.setTv_img(false);
        vsin_rules.setOnNavigatedListener(new ViewSettingItemNavigation.OnNavigatedListener() {

            @Override
            public void onNavigated(View view) {
                startActivityForResult(new Intent(ActivitySearchCategory.this, ActivitySearchRule.class), REQUEST_SEARCH_RULE);
            }
        });
        String searchFrom;
        // The search-bar hint names where the search runs: the phone when local, otherwise the
        // current server's display address.
        if (MySubjects.getInstance().getServerSubject().isCurrentLocal()) {
            searchFrom = String.format(getString(R.string.search_in), getString(R.string.mobile_phone));
        } else {
            // With no current remote server it shows a toast and finishes, and the return skips
            // the list setup.
            if (MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.account_information_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                searchFrom = String.format(getString(R.string.search_in), MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayAddress());
            }
        }
        sb.setHint(searchFrom);
        lv_result = (ListView) findViewById(R.id.lv_search_result);

        adapterSearchFile = new AdapterSearchFile(this, fileList);
        lv_result.setAdapter(adapterSearchFile);
        lv_result.setOnItemClickListener(new MyItemClickListener());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The check passes for every action except ACTION_UP, so each press fires one search. The
        // event is still passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
            startSearch();
        }
        return super.dispatchKeyEvent(event);
    }

    private void startSearch() {
        String key = sb.getText().toString();
        // An empty key shows a toast and leaves the previous results on screen.
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.search_error), Toast.LENGTH_SHORT).show();
            return;
        }

        fileList.clear();
        myFilter.reg = key;
        // Runs a linear scan. For example, with the key "Doc", case-insensitive and not
        // whole-word, "mydoc.txt" matches because its lowercase name contains "doc".
        for (AbsFile file : CATEGORY_DATA) {
            if (myFilter.accept(file)) {
                fileList.add(file);
            }
        }
        // The adapter is given the key along with the refreshed list.
        adapterSearchFile.setRegString(key);
        adapterSearchFile.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return that carries data is applied, whatever its resultCode. Missing extras default
        // to case-sensitive on and the other options off.
        if (requestCode == REQUEST_SEARCH_RULE && data != null) {
            boolean caseSensitive = data.getBooleanExtra("CASE_SENSITIVE", true);
            boolean wholeWordMatching = data.getBooleanExtra("WHOLE_WORD_MATCHING", false);
            boolean showFilesOnly = data.getBooleanExtra("SHOW_FILES_ONLY", false);
            isSearchRoot = data.getBooleanExtra("IS_SEARCH_ROOT", false);

            myFilter.caseSensitive = caseSensitive;
            myFilter.wholeWordMatching = wholeWordMatching;
            myFilter.showFilesOnly = showFilesOnly;

            // Saved so the next onCreate starts with the same options. The current results are not
            // searched again.
            Configurations.setCaseSensitive(caseSensitive, this);
            Configurations.setWholeWordMatching(wholeWordMatching, this);
            Configurations.setSearchFilesOnly(showFilesOnly, this);
            Configurations.setSearchFromRoot(isSearchRoot, this);
        }
    }

    class MyItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes fileList, the same list the adapter shows.
            AbsFile absFile = fileList.get(position);
            Intent data = new Intent();
            data.putExtra(RESULT_NAME_PATH, absFile.getFullPath().namePath());
            data.putExtra(RESULT_ID_PATH, absFile.getFullPath().idPath());
            // setResult must come before finish so the caller receives the paths.
            setResult(RESULT_SEARCH, data);
            finish();
        }
    }

    class MyFileFilter implements AbsFileFilter {
        /**
         * These starting values are replaced in onCreate before any search runs.
         */
        String reg = "test";
        boolean caseSensitive = false;
        boolean wholeWordMatching = false;
        boolean showFilesOnly = true;
        @Override
        public boolean accept(AbsFile unasFile) {
            // Unreadable files never match, and when showFilesOnly is set directories never match
            // either.
            if (!unasFile.isReadable()) return false;
            if (showFilesOnly && unasFile.isDirectory()) return false;
            if (caseSensitive) {
                // Whole-word means the whole file name must equal the key, so "a.txt" matches the
                // name "a.txt" but not "ba.txt".
                if (wholeWordMatching) {
                    return unasFile.getFileName().equals(reg);
                } else {
                    return unasFile.getFileName().contains(reg);
                }
            } else {
                if (wholeWordMatching) {
                    // Both sides are lowercased with the default locale before comparing.
                    return unasFile.getFileName().toLowerCase().equals(reg.toLowerCase());
                } else {
                    return unasFile.getFileName().toLowerCase().contains(reg.toLowerCase());
                }
            }
        }
    }
}
