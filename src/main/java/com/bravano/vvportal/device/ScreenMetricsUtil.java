/*
 * Static helpers that read size and orientation from the application's resources on every call, so
 * they always reflect the current configuration.
 */
package com.bravano.vvportal.device;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;

/**
 * 屏幕尺寸与方向
 */
public class ScreenMetricsUtil {

    public static int getScreenHeight() {
        // Height in physical pixels, which changes when the device rotates.
        return MyApplication.instance.getResources().getDisplayMetrics().heightPixels;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static boolean isLandscape() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 手机大小的屏幕（最短边小于600dp） */
    public static boolean isSmallScreen() {
        return MyApplication.instance.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
