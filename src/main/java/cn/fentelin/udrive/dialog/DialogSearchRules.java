/*
 * Lets the user edit four search options: case sensitivity, whole-word matching, searching from
 * the root or from the current folder, and files only or files and folders. onCreate loads each
 * control from the stored Configurations values. Confirm writes the four choices back and passes
 * the same values to the ConfirmCallback, while cancel closes without saving.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.widgets.controls.MyToggleButton;
import cn.fentelin.widgets.controls.TextButton;

public class DialogSearchRules extends Dialog implements View.OnClickListener {
    private MyToggleButton tg_case;
    private MyToggleButton tg_whole;
    private RadioGroup rg_root;
    private RadioButton rb_root;
    private RadioButton rb_current;
    private RadioGroup rg_files;
    private RadioButton rb_files_only;
    private RadioButton rb_files_and_folders;
    private TextButton btn_cancel;
    private TextButton btn_confirm;
    /**
     * Context kept for the Configurations setters, which take it when saving each option.
     */
    private Context context;

    public DialogSearchRules(Context context) {
        super(context);
        this.context = context;
    }

    public DialogSearchRules(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_search_rules);
        initView();
    }

    /**
     * Controls are loaded from Configurations only here, and onCreate runs once per dialog
     * instance. Reshowing the same instance after a cancel therefore shows the unsaved choices
     * that were left in the controls.
     */
    private void initView() {
        tg_case = findViewById(R.id.tg_case_sensitive);
        tg_whole = findViewById(R.id.tg_whole_word_matching);
        rg_root = findViewById(R.id.rg_root);
        rb_root = findViewById(R.id.rb_root);
        rb_current = findViewById(R.id.rb_current);
        rg_files = findViewById(R.id.rg_files);
        rb_files_only = findViewById(R.id.rb_files);
        rb_files_and_folders = findViewById(R.id.rb_folders);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        tg_case.toggleValue(Configurations.isCaseSensitive());
        tg_whole.toggleValue(Configurations.isWholeWordMatching());
        // Each group has two buttons, so one stored boolean picks which to check; for example,
        // isSearchFilesOnly() returning false checks rb_folders.
        rg_files.check(Configurations.isSearchFilesOnly() ? rb_files_only.getId() : rb_files_and_folders.getId());
        rg_root.check(Configurations.isSearchFromRoot() ? rb_root.getId() : rb_current.getId());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            // The views stay readable after dismiss(), so the reads below still see the user's
            // choices. All four settings are written before the callback is called.
            case R.id.btn_confirm:
                dismiss();
                Configurations.setCaseSensitive(tg_case.getToggleValue(), context);
                Configurations.setWholeWordMatching(tg_whole.getToggleValue(), context);
                // A checked rb_root means search from the root, otherwise from the current folder;
                // a checked rb_files_only means files only, otherwise files and folders.
                Configurations.setSearchFromRoot(rb_root.isChecked(), context);
                Configurations.setSearchFilesOnly(rb_files_only.isChecked(), context);
                if (callback != null) {
                    callback.confirm(tg_case.getToggleValue(),
                    tg_whole.getToggleValue(), rb_root.isChecked(),
                    rb_files_only.isChecked());
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Both dimensions are set to WRAP_CONTENT after showing, so the window fits its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    private final RadioGroup.OnCheckedChangeListener dirCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

        }
    };
    private final RadioGroup.OnCheckedChangeListener filesCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

        }
    };

    /**
     * The callback receives the same four values that are saved to Configurations on confirm.
     */
    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    private ConfirmCallback callback;

    public interface ConfirmCallback {
        void confirm(boolean tg_case, boolean tg_whole, boolean root, boolean search_files_only);
    }

}
