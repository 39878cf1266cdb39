package com.bravano.vvportal.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * 保存在设置里的播放方式
 */
public class AppMode {

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("vvportal_prefs", Context.MODE_PRIVATE);
    }

    /** 循环方式：2 单课循环，1 顺序播放 */
    public static int getRepeatMode() {
        return prefs().getInt("repeat_mode", 1);
    }

    public static void saveRepeatMode(int mode) {
        prefs().edit().putInt("repeat_mode", mode).apply();
    }
}
