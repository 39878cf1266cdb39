package com.bravano.vvportal.device;

import com.bravano.vvportal.MyApplication;

/**
 * 屏幕尺寸与方向
 */
public class ScreenMetricsUtil {

    public static int getScreenHeight() {
        return MyApplication.instance.getResources().getDisplayMetrics().heightPixels;
    }
}
