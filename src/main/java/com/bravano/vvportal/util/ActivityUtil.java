/*
 * Window and orientation helpers for activities: hiding the title bar, switching the system bars
 * between immersive full screen and visible, and locking or releasing the screen orientation.
 */
package com.bravano.vvportal.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

public class ActivityUtil {

    /** 界面通用设置：无标题栏（须在setContentView之前调用） */
    public static void setupActivity(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** 全屏：隐藏状态栏和导航栏 */
    public static void setFullScreen(View decorView) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
        // clearing these flags; showSystemUi undoes this by clearing them all.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** 锁定在当前方向 */
    public static void lockCurrentOrientation(Activity activity) {
        // The sensor variants keep the current orientation but allow its 180-degree flip, e.g. a
        // device held in landscape may turn over to the other landscape.
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        activity.setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void lockLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** 随传感器转动 */
    public static void unlockOrientation(Activity activity) {
        // SENSOR follows the device in any direction the sensor reports and replaces any earlier
        // lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void showSystemUi(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void setPortrait(Activity activity) {
        // Plain PORTRAIT, unlike the sensor variants, does not turn to reverse portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
