/*
 * Lets the user choose English (0), simplified Chinese (1) or traditional Chinese (2). Tapping a
 * row only records the choice in newLanguage. The Save control in the custom action bar installed
 * by changeActionBar writes a changed choice to Configurations and restarts ActivityMain. With no
 * change, Save removes this fragment and shows the settings fragment again. The back image passes
 * control to a BackImgCallback that the host sets through setBackImgCallback.
 */
package cn.fentelin.udrive.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

import java.util.List;

/**
 * 设置语言
 */
public class FragmentSettingsLanguage extends Fragment implements ViewSettingItemSelection.OnSelectedListener {
    /**
     * Null until setBackImgCallback is called; while it is null, tapping the back image does
     * nothing.
     */
    private BackImgCallback backImgCallback;
    private View view;

    // 英文
    private ViewSettingItemSelection item_english;
    // 简体中文
    private ViewSettingItemSelection item_simple_chinese;
    // 繁体中文
    private ViewSettingItemSelection item_traditional_chinese;

    /**
     * Pending choice, starting at the stored language; it is written only when Save is tapped.
     */
    private int newLanguage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_language, container, false);
        item_english = view.findViewById(R.id.setting_item_english);
        item_simple_chinese = view.findViewById(R.id.setting_item_simple_chinese);
        item_traditional_chinese = view.findViewById(R.id.setting_item_traditional_chinese);
        // Any stored value other than 0 or 1 marks traditional Chinese as selected.
        if (Configurations.getLanguage() == 0) {
            item_english.setItemSelected(true);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(false);
        } else if (Configurations.getLanguage() == 1) {
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(true);
            item_traditional_chinese.setItemSelected(false);
        } else {
            item_english.setItemSelected(false);
            item_simple_chinese.setItemSelected(false);
            item_traditional_chinese.setItemSelected(true);
        }
        item_english.setOnSelectedListener(this);
        item_simple_chinese.setOnSelectedListener(this);
        item_traditional_chinese.setOnSelectedListener(this);
        newLanguage = Configurations.getLanguage();
        // The action bar is replaced each time the view is created, so Save and back act on this
        // instance.
        changeActionBar();
        return view;
    }

    @Override
    public void onSelected(View view) {
        switch (view.getId()) {
            case R.id.setting_item_english:
                item_simple_chinese.setItemSelected(false);
                item_traditional_chinese.setItemSelected(false);
                newLanguage = 0;
                break;
            case R.id.setting_item_simple_chinese:
                item_english.setItemSelected(false);
                item_traditional_chinese.setItemSelected(false);
                newLanguage = 1;
                break;
            case R.id.setting_item_traditional_chinese:
                item_english.setItemSelected(false);
                item_simple_chinese.setItemSelected(false);
                newLanguage = 2;
                break;

            default:
                break;
        }
    }

    /**
     * Finishes the current activity, then starts ActivityMain with FLAG_ACTIVITY_CLEAR_TOP after
     * the new language has been stored.
     */
    private void reStart() {
        getActivity().finish();
        Intent intent = new Intent(getActivity(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void changeActionBar() {
        // Uses the platform action bar. When the activity has none, no Save or back control is
        // installed.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_settings_language,
                new FrameLayout(getActivity()), false);
        // Passing DISPLAY_SHOW_CUSTOM alone turns off the other display options, so only the
        // custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customView);
        TextView tv_save = (TextView) customView.findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Compares the pending choice with the stored one. If 1 is stored and 0 is picked,
                // it saves 0 and restarts. If 1 is picked again, nothing is written.
                if (newLanguage != Configurations.getLanguage()) {
                    Configurations.setLanguage(newLanguage, getActivity());
                    reStart();
                } else {
                    FragmentManager fm = getFragmentManager();
                    List<Fragment> fms = fm.getFragments();
                    // Goes back to settings only when the manager's first fragment is
                    // FragmentSettings; otherwise Save with no change does nothing.
                    if (fms.size() > 0) {
                        if (fms.get(0) instanceof FragmentSettings) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.remove(FragmentSettingsLanguage.this);
                            ft.show(fms.get(0));
                            ft.commit();
                        }
                    }
                }
            }
        });
        ImageView iv = (ImageView) customView.findViewById(R.id.action_bar_language_iv_back);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backImgCallback != null) {
                    backImgCallback.back();
                }
            }
        });
    }

    /**
     * The host sets this to decide what the back image in the action bar does.
     */
    public void setBackImgCallback(BackImgCallback backImgCallback) {
        this.backImgCallback = backImgCallback;
    }

    /**
     * Called when the back image in this fragment's action bar is tapped.
     */
    public interface BackImgCallback {
        void back();
    }
}
