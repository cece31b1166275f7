/*
 * Feedback screen with two text fields and a submit action in a custom action bar. Submit checks
 * the fields in order and shows a prompt for the first empty one; when both are filled it shows a
 * success toast and clears only the second field. The handler shown only validates, shows toasts
 * and clears a field.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.ToastUtils;

/**
 * @desc 意见反馈
 */

public class ActivityFeedback extends BaseActivity {
    private EditText feedback_et1, feedback_et2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        initActionBar();
        initView();
    }

    private void initView() {
        feedback_et1 = (EditText) findViewById(R.id.feedback_et1);
        feedback_et2 = (EditText) findViewById(R.id.feedback_et2);

    }
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Reuses the action_bar_initial_dir layout; its tv_cancel view is relabelled as the
            // submit button below.
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_initial_dir, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);

            ImageView iv_back = (ImageView) customView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener() {// 返回按钮
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //提交按钮
            TextView tv_submit = (TextView) customView.findViewById(R.id.tv_cancel);
            tv_submit.setText(R.string.submit);
            tv_submit.setOnClickListener(v ->{
                // Only an exactly empty string is rejected, so text made of spaces passes.
                if("".equals(feedback_et1.getText().toString()) ){
                    ToastUtils.showIsShort(getString(R.string.please_phone));
                    return;
                }
                if("".equals(feedback_et2.getText().toString())){
                    ToastUtils.showIsShort(getString(R.string.please_policy));
                    return;
                }
                ToastUtils.showIsLong(getString(R.string.submit_success));
                // The first field keeps its text after a successful submit.
                feedback_et2.setText("");
            });

            TextView tv_title = (TextView) customView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.feedback);
        }
    }



}
