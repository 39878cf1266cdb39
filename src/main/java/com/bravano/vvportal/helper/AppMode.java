/*
 * Stores app-wide playback settings, the subtitle switch and the repeat mode, in one private
 * SharedPreferences file; every getter and setter reopens that file through prefs(), and writes
 * made with apply() are seen by later reads in the same process.
 */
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

    /** 循环方式：2 单课循环，1 顺序播放 */
    public static int getRepeatMode() {
        // Returns 1, sequential play, when no mode was saved.
        return prefs().getInt("repeat_mode", 1);
    }

    public static void saveRepeatMode(int mode) {
        prefs().edit().putInt("repeat_mode", mode).apply();
    }
}
