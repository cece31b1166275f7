/*
 * Lets the user choose whether servers are identified by IP or by alias, shown as two mutually
 * exclusive selection items. The choice stored in Configurations decides which item starts
 * selected. Each selection clears the other item and writes the new value back at once, so the
 * screen has no separate save step.
 */
package cn.fentelin.udrive.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

@SuppressLint("InflateParams")
public class ActivityIdentifier extends BaseActivity implements ViewSettingItemSelection.OnSelectedListener {

    private ViewSettingItemSelection item_ip;
    private ViewSettingItemSelection item_alias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identifier);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            FrameLayout frameLayout = new FrameLayout(this);
            // Inflated against a throwaway FrameLayout so the root's layout parameters are
            // resolved without attaching it; the view is then handed to the action bar as its
            // custom view.
            View view = layoutInflater.inflate(R.layout.action_bar_title_navi, frameLayout, false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            //返回键的监听
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityIdentifier.this.finish();
                }
            });
            //标题
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.settings_server_identifier);
        }
    }

    private void initViews() {
        item_ip = findViewById(R.id.setting_item_ip);
        item_alias = findViewById(R.id.setting_item_alias);

        // 0: IP, 1: 别名
        if (Configurations.getServerIdentifier() == 0) {
            item_ip.setItemSelected(true);
            item_alias.setItemSelected(false);
        } else {
            item_ip.setItemSelected(false);
            item_alias.setItemSelected(true);
        }

        item_ip.setOnSelectedListener(this);
        item_alias.setOnSelectedListener(this);
    }

    @Override
    public void onSelected(View view) {
        switch (view.getId()) {
            case R.id.setting_item_ip:
                item_alias.setItemSelected(false);
                Configurations.setServerIdentifier(0, this);
                break;
            case R.id.setting_item_alias:
                item_ip.setItemSelected(false);
                Configurations.setServerIdentifier(1, this);
                break;
        }
    }
}
