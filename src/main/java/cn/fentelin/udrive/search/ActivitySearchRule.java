/*
 * Shows the saved search settings on two toggles and two radio groups. On confirm it writes them
 * to Configurations and returns the same four values as extras with RESULT_OK. Cancel only closes
 * the screen.
 */
package cn.fentelin.udrive.search;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.widgets.controls.MyToggleButton;

/**
 * The search rules as a screen (DialogSearchRules' logic): shows the saved rules, saves the chosen ones
 * and hands them back to the search screen that started it.
 */
public class ActivitySearchRule extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ActivitySearchRule";

    private MyToggleButton tg_case;
    private MyToggleButton tg_whole;
    private RadioButton rb_root;
    private RadioButton rb_files_only;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_rules);
        tg_case = findViewById(R.id.tg_case_sensitive);
        tg_whole = findViewById(R.id.tg_whole_word_matching);
        rb_root = findViewById(R.id.rb_root);
        rb_files_only = findViewById(R.id.rb_files);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        // The controls start from the stored values, so reopening the screen shows the last
        // confirmed choices.
        tg_case.toggleValue(Configurations.isCaseSensitive());
        tg_whole.toggleValue(Configurations.isWholeWordMatching());
        ((RadioGroup) findViewById(R.id.rg_files)).check(Configurations.isSearchFilesOnly() ? R.id.rb_files : R.id.rb_folders);
        ((RadioGroup) findViewById(R.id.rg_root)).check(Configurations.isSearchFromRoot() ? R.id.rb_root : R.id.rb_current);
    }

    @Override
    public void onClick(View view) {
        // Only confirm saves anything; btn_cancel goes straight to finish().
        if (view.getId() == R.id.btn_confirm) {
            Configurations.setCaseSensitive(tg_case.getToggleValue(), this);
            Configurations.setWholeWordMatching(tg_whole.getToggleValue(), this);
            // An unchecked rb_root means the "current" choice, and an unchecked rb_files means the
            // folders choice.
            Configurations.setSearchFromRoot(rb_root.isChecked(), this);
            Configurations.setSearchFilesOnly(rb_files_only.isChecked(), this);
            // The caller must read the values under these exact extra keys.
            Intent data = new Intent();
            data.putExtra("CASE_SENSITIVE", tg_case.getToggleValue());
            data.putExtra("WHOLE_WORD_MATCHING", tg_whole.getToggleValue());
            data.putExtra("SHOW_FILES_ONLY", rb_files_only.isChecked());
            data.putExtra("IS_SEARCH_ROOT", rb_root.isChecked());
            Log.i(TAG, "rules: " + data.getExtras());
            setResult(RESULT_OK, data);
        }
        // Both buttons close the screen; without the setResult call, cancel returns
        // RESULT_CANCELED.
        finish();
    }
}
