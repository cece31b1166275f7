/*
 * Settings screen for the interface language, with three mutually exclusive items for English,
 * simplified Chinese and traditional Chinese. Taps only change a pending value. The choice is
 * written to Configurations when the save text is tapped, and a successful change restarts the app
 * at the main screen so everything is rebuilt in the new language. The back arrow closes the
 * screen without saving.
 */
package cn.fentelin.udrive.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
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
public class ActivityLanguage extends BaseActivity implements ViewSettingItemSelection.OnSelectedListener {

    private ViewSettingItemSelection item_english;
    private ViewSettingItemSelection item_simple_chinese;
    private ViewSettingItemSelection item_traditional_chinese;
    /**
     * Pending choice: 0 English, 1 simplified, 2 traditional. It starts equal to the stored
     * language and changes only through onSelected.
     */
    private int newLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            FrameLayout frameLayout = new FrameLayout(this);
            View view = layoutInflater.inflate(R.layout.action_bar_settings_language, frameLayout, false);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            //保存的监听
            TextView tvSave = (TextView) view.findViewById(R.id.tv_save);
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unchanged choice just closes the screen. If setLanguage returns false,
                    // the screen stays open and nothing else happens.
                    if (newLanguage != Configurations.getLanguage()) {
                        boolean changeLanguage = Configurations.setLanguage(newLanguage, ActivityLanguage.this);
                        if (changeLanguage) {
                            ActivityLanguage.this.reStart();
                        }
                    } else {
                        finish();
                    }
                }
            });

            //返回键的监听
            ImageView imageView = (ImageView) view.findViewById(R.id.action_bar_language_iv_back);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLanguage.this.finish();
                }
            });
        }
    }

    private void initViews() {
        item_english = findViewById(R.id.setting_item_english);
        item_simple_chinese = findViewById(R.id.setting_item_simple_chinese);
        item_traditional_chinese = findViewById(R.id.setting_item_traditional_chinese);


        // 0: 英文, 1: 简体中文, 2: 繁体中文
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

        // Seeded from the stored value, so tapping save without picking anything compares equal
        // and simply closes the screen.
        newLanguage = Configurations.getLanguage();
    }

    /**
     * Starts the main activity first. finishAffinity then closes this activity and those below it
     * in the task that share its affinity, so none of them stay open with the old language; the
     * final finish covers this activity itself.
     */
    private void reStart () {
        Intent mStartActivity = new Intent(this, ActivityMain.class);
        startActivity(mStartActivity);  //开启新的Activity
        finishAffinity();  //结束当前所有activity。
        finish();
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
        }
    }
}
