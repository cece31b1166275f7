package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.widgets.controls.MyToggleButton;

import com.owncloud.android.lib.common.utils.SharedPreferencesUtils;

public class ActivityLoginSet extends BaseActivity {
    MyToggleButton tg_IP;
    MyToggleButton tg_check;
    MyToggleButton https_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_set);
        initActionBar();
        initView();
    }

    private void initView() {
        https_check = findViewById(R.id.https_check);
        https_check.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                // Stores the flag first, then updates the static Contracts.HEAD prefix to match
                // the new value.
                SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("https_check",value);
                if (value){
                    Contracts.HEAD = "https://";
                }else{
                    Contracts.HEAD = "http://";
                }
            }
        });
        tg_IP = findViewById(R.id.tg_IP);
        tg_IP.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("remember_ip_account",value);
            }
        });
        tg_check = findViewById(R.id.tg_check);
        tg_check.setOnToggleListener(new MyToggleButton.onToggleListener() {
            @Override
            public void onToggle(MyToggleButton toggleButton, boolean value) {
                SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("check_identify",value);
            }
        });
        // Listeners are attached before these stored values are restored. The defaults apply when
        // nothing has been stored yet: true for remember_ip_account and false for the other two
        // keys.
        tg_IP.setValue(SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("remember_ip_account",true));
        tg_check.setValue(SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("check_identify",false));
        https_check.setValue(SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("https_check",false));
    }

    private void initActionBar() {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The LinearLayout is only a throwaway parent for resolving layout parameters during
            // inflation; it is never attached.
            LinearLayout frameLayout = new LinearLayout(this);
            View view = layoutInflater.inflate(R.layout.action_bar_title_navi, frameLayout, false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            //返回键的监听
            ImageView imageView = view.findViewById(R.id.iv_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLoginSet.this.finish();
                }
            });
            //标题
            TextView tvTitle = view.findViewById(R.id.tv_title);
            // Shares its title bar layout with the server identifier screen; the back icon set up
            // above finishes this activity.
            tvTitle.setText(R.string.login_set);
        }
    }
}
