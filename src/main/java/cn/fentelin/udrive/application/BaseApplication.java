/*
 * Sets up the process-wide application object. It stores itself in a static field for global
 * access and opens the database only in the main app process. It also starts crash reporting and
 * makes every Resources lookup use font scale 1 and the app's chosen locale.
 */
package cn.fentelin.udrive.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cn.fentelin.udrive.backup.carddavdb.DBManager;
import cn.fentelin.udrive.util.Configurations;

import com.tencent.bugly.crashreport.CrashReport;

public class BaseApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so getThis returns null until the application has been created.
     */
    private static BaseApplication instance;
    private static final String TAG = "BaseApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getProcessNameByPID(this, android.os.Process.myPid());
        Log.e(TAG, "onCreate: " + processName);
        instance = this;
        // Every process of the app runs onCreate, so the database is opened only where the process
        // name equals the main package name.
        if ("cn.fentelin.udrive".equals(processName)){
            DBManager.init(instance);
        }
        //配置bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        MultiDex.install(this);
    }

    public static BaseApplication getThis() {
        return instance;
    }

    public String getProcessNameByPID(Context context,int pid){

        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info:am.getRunningAppProcesses()){
            if (info.pid == pid){
                return info.processName;
            }

        }
        // Reached when no running process has this pid, which also skips database setup in
        // onCreate.
        return "";
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // setToDefaults resets fontScale to 1. So a system font scale of 1.3, or a locale other
        // than Configurations.getCurLocale, makes this rebuild the configuration on every call.
        if (resources.getConfiguration().fontScale != 1 || !resources.getConfiguration().locale.equals(Configurations.getCurLocale(this))){
            android.content.res.Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            configuration.locale = Configurations.getCurLocale(this);
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }
        return resources;
    }
}
