/*
 * Sets up the WeChat auto-backup settings screen, as the class comment says. It sets the layout
 * and a custom action bar with a fixed title and a back icon that returns RESULT_OK; initView and
 * initData have empty bodies.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * 微信自动备份设置
 */
public class WechatBaackupSetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_baackup_set);
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater from = LayoutInflater.from(this);
            // Same inflation pattern as the media screen: a throwaway parent supplies layout
            // params without attaching the view.
            View actionBarView = from.inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);

            ImageView imageView = (ImageView) actionBarView.findViewById(R.id.iv_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the icon sets RESULT_OK here; this class does not override the back
                    // key.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            TextView tv_title = (TextView) actionBarView.findViewById(R.id.tv_title);
            tv_title.setText(R.string.auto_backup_wechat);

            TextView tv_opeartor = (TextView) actionBarView.findViewById(R.id.tv_operator);
            // The operator text is hidden because this screen offers no action there.
            tv_opeartor.setVisibility(View.GONE);
        }
    }


    private void initData() {

    }

    private void initView() {

    }
}
