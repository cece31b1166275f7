/*
 * About screen: sets a custom action bar with a back icon and title, wires four navigation rows to
 * this activity as their listener, and shows a version string. The version is the package's
 * versionName, except in a debuggable build, where a DEBUG entry in the version.txt asset takes
 * its place when present. onNavigated routes each row tap to an in-app screen or to an external
 * browser view.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.AssetUtil;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemNavigation;

import java.util.HashMap;

public class ActivityAbout extends BaseActivity implements ViewSettingItemNavigation.OnNavigatedListener{

    ViewSettingItemNavigation
            item_function,
            item_visit_us,
            item_policy,
            item_feedback;
    TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            // The throwaway LinearLayout parent lets the inflater resolve layout params;
            // attachToRoot false leaves the view detached until setCustomView adds it.
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            // setDisplayOptions replaces all options, so showing only the custom view also hides
            // the default title and home icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            ((ImageView)view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.about_us);
        }
    }

    private void initView() {
        tv_version = (TextView)this.findViewById(R.id.tv_version);
        item_function = (ViewSettingItemNavigation) findViewById(R.id.vsi_functions);
        // Each row reports taps to onNavigated, which dispatches on the row's view id.
        item_function.setOnNavigatedListener(ActivityAbout.this);
        item_visit_us = (ViewSettingItemNavigation) findViewById(R.id.vsi_visit);
        item_visit_us.setOnNavigatedListener(ActivityAbout.this);
        item_policy = (ViewSettingItemNavigation) findViewById(R.id.vsi_policy);
        item_policy.setOnNavigatedListener(ActivityAbout.this);
        item_feedback = (ViewSettingItemNavigation) findViewById(R.id.vsi_feedback);
        item_feedback.setOnNavigatedListener(ActivityAbout.this);
    }

    private void initData() {
        String string = AssetUtil.readAsset(this, "version.txt");
        // When readAsset gives null or an empty string, the version text is never set, in debug
        // and release builds alike.
        if(!TextUtils.isEmpty(string)){
            HashMap<String, String> map = splitIntoHash(string);
            // Example: a debuggable build whose asset has the line DEBUG=beta3 shows beta3; if the
            // key is missing or empty it falls back to the package versionName.
            if(isApkInDebug(this)){
                String value = map.get("DEBUG");
                value = TextUtils.isEmpty(value)?getAppVersionName():value;
                tv_version.setText(value);
            }else {
                String value = getAppVersionName();
                tv_version.setText(value);
            }
        }
    }

    /**
     * Looks up this package's own PackageInfo with flags 0 and returns its versionName, or an
     * empty string if NameNotFoundException is thrown.
     */
    public String getAppVersionName() {
        String versionName = "";
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Tests FLAG_DEBUGGABLE in the application flags; any exception counts as not debuggable.
     */
    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info= context.getApplicationInfo();
            return (info.flags& ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits the text on CRLF and each line on every '=', keeping only lines with exactly two
     * parts: "DEBUG=x" is stored, "A=b=c" gives three parts and "DEBUG=" gives one (trailing empty
     * strings are dropped), so both are skipped. A later duplicate key overwrites an earlier one,
     * and a file using bare LF is read as one line.
     */
    private HashMap<String, String> splitIntoHash(String string){
        HashMap<String, String> map = new HashMap<>();
        if(!TextUtils.isEmpty(string)){
            String[] entries = string.split("\r\n");
            for(String entry : entries){
                String[] keyAndValue = entry.split("=");
                if(keyAndValue.length == 2)
                    map.put(keyAndValue[0], keyAndValue[1]);
            }
        }
        return map;
    }

    @Override
    public void onNavigated(View view) {
        Intent intent = null;
        // Ids other than the four rows start nothing.
        switch (view.getId()) {
            case R.id.vsi_functions:
                intent = new Intent(this, ActivityDeclare.class);
                startActivity(intent);
                break;

            case R.id.vsi_visit:
                // ACTION_VIEW with an http URI lets the system choose a browser; startActivity
                // throws ActivityNotFoundException if no app can handle it.
                intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.company.example"));
                startActivity(intent);
                break;

            case R.id.vsi_policy:
                intent = new Intent(this, ActivityPolicy.class);
                startActivity(intent);
                break;
            case R.id.vsi_feedback:
                intent = new Intent(this, ActivityFeedback.class);
                startActivity(intent);
                break;
        }
    }
}
