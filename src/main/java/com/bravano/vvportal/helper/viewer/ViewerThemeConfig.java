/*
 * Reads and writes the reader's font size, line spacing and background colour in the private
 * viewer_theme SharedPreferences file, falling back to 18 sp, 1.3 and #FFFFFF when nothing was
 * saved.
 */
package com.bravano.vvportal.helper.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * 阅读设置：字号、行距、背景色
 */
public class ViewerThemeConfig {

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("viewer_theme", Context.MODE_PRIVATE);
    }

    /** 字号（sp） */
    public static int getFontSize() {
        return prefs().getInt("font_size", 18);
    }

    public static void setFontSize(int size) {
        prefs().edit().putInt("font_size", size).apply();
    }

    /** 行距倍数 */
    public static float getLineSpacing() {
        return prefs().getFloat("line_spacing", 1.3F);
    }

    public static String getBackgroundColor() {
        // The colour comes back as the stored string, e.g. #FFFFFF, with no parsing or validation
        // here.
        return prefs().getString("background_color", "#FFFFFF");
    }

    public static void setBackgroundColor(String color) {
        prefs().edit().putString("background_color", color).apply();
    }
}
