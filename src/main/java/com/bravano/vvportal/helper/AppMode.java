package com.bravano.vvportal.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * 全应用的播放设置
 */
public class AppMode {

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("vvportal_mode", Context.MODE_PRIVATE);
    }

    /** 视频字幕开关，默认打开 */
    public static boolean isSubtitleEnabled() {
        return prefs().getBoolean("subtitle_enabled", true);
    }

    public static void setSubtitleEnabled(boolean enabled) {
        prefs().edit().putBoolean("subtitle_enabled", enabled).apply();
    }
}
