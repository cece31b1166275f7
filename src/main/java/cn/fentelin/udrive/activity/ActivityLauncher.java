/*
 * Splash screen that waits two seconds and then routes onward through a Handler message. On a
 * fresh start it goes to the guide screen on first launch or after the app version changed, and
 * otherwise to login with automatic login requested. If the activity was only brought to the
 * front, it closes itself after the same delay instead.
 */
package cn.fentelin.udrive.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;

import com.githang.statusbar.StatusBarCompat;

public class ActivityLauncher extends BaseActivity {

    private final static String TAG = "LAUNCHER";

    /**
     * Two distinct message codes posted to mHandler; handleMessage maps one to finishing and the
     * other to routing onward.
     */
    private static final int LAUNCH_FINISH = 0x1a21;
    private static final int LAUNCH_MSG = 0x1a85;
    /**
     * Delay in milliseconds, used for both messages.
     */
    private static final int LAUNCH_DELAY = 2000;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LAUNCH_FINISH:
                    ActivityLauncher.this.finish();
                    break;
                case LAUNCH_MSG:
                    ActivityLauncher.this.startMainActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.white), false);

        int flags = getIntent().getFlags();
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward, so routing is
        // skipped and the splash only closes.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            mHandler.sendEmptyMessageDelayed(LAUNCH_FINISH, LAUNCH_DELAY);
        } else {
            mHandler.sendEmptyMessageDelayed(LAUNCH_MSG, LAUNCH_DELAY);
        }
    }

    private void initImageLoader() {
    }


    private void startMainActivity() {
        //显示引导
        if (checkNeedToShowGuides()) {
            Intent intent = new Intent(ActivityLauncher.this, ActivityGuide.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            //自动登录
            Intent intent = new Intent(ActivityLauncher.this, ActivityLogin.class);
            intent.putExtra("AUTO_LOGIN", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        finish();
    }

    private boolean checkNeedToShowGuides() {
        boolean isFirstTimeLaunch = Configurations.isFirstTimeLaunch(this);
        String versionName = Configurations.getVersionName(this);
        String currentVersion = getAppVersion();
        boolean versionLatest = versionName.equals(currentVersion);
        // The current version is stored as a side effect, so a second call in the same version
        // reports no change. For example, stored "1.0" and installed "1.1" make versionLatest
        // false, so the method returns true and stores "1.1"; the next launch then compares "1.1"
        // with "1.1".
        Configurations.setVersionName(currentVersion, this);

        return isFirstTimeLaunch || !versionLatest;
    }

    /**
     * 启动界面禁止使用返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Version name from the package manager, or an empty string if the package lookup fails.
     */
    public String getAppVersion() {
        PackageManager manager = this.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }
}
