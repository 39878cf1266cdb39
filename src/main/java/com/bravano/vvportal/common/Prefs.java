/*
 * Typed access to one private SharedPreferences file, fetched from MyApplication.instance on every
 * call, so the application must exist first. Unset strings read as "", unset flags as false and an
 * unset sync time as 0; writes go through apply, which saves in the background and returns at
 * once.
 */
package com.bravano.vvportal.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public class Prefs {

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("vvportal_prefs", Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Returns "" until setDeviceId has stored an id.
     */
    public static String getDeviceId() {
        return getString("device_id");
    }

    public static void setDeviceId(String id) {
        putString("device_id", id);
    }

    public static String getCurrentVersion() {
        return getString("current_version");
    }

    public static void setCurrentVersion(String version) {
        putString("current_version", version);
    }

    public static String getPreviousVersion() {
        return getString("previous_version");
    }

    public static void setPreviousVersion(String version) {
        putString("previous_version", version);
    }

    public static String getSdkVersion() {
        return getString("sdk_version");
    }

    public static void setSdkVersion(String version) {
        putString("sdk_version", version);
    }

    public static boolean isUpdateChecked() {
        return prefs().getBoolean("update_checked", false);
    }

    public static long getLastSyncTime() {
        // 0 means no sync has been recorded; SyncTask stores System.currentTimeMillis here.
        return prefs().getLong("last_sync_time", 0);
    }

    public static void setLastSyncTime(long time) {
        prefs().edit().putLong("last_sync_time", time).apply();
    }

    public static boolean isDbMissing() {
        return prefs().getBoolean("db_missing", false);
    }

    public static void setDbMissing(boolean missing) {
        prefs().edit().putBoolean("db_missing", missing).apply();
    }

    /** 登录提示是否已显示过（提示框同意或拒绝后记下） */
    public static boolean isLoginShown() {
        // Reads the same "prompt_shown" key that setPromptShown writes.
        return prefs().getBoolean("prompt_shown", false);
    }

    public static void setPromptShown(boolean shown) {
        prefs().edit().putBoolean("prompt_shown", shown).apply();
    }
}
