// Replacement for the ownCloud Android library (not served by any registry): app settings store helper.
package com.owncloud.android.lib.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Small wrapper around one private SharedPreferences file. */
public final class SharedPreferencesUtils {

    private static final String PREFS_NAME = "udrive_settings";

    private static SharedPreferencesUtils sInstance;

    private final SharedPreferences mPrefs;

    private SharedPreferencesUtils(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtils getinstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtils(context);
        }
        return sInstance;
    }

    /** Stored string, or "" when absent. */
    public String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setStringValue(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
