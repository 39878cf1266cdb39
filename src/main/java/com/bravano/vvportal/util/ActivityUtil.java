package com.bravano.vvportal.util;

import android.app.Activity;
import android.view.Window;

public class ActivityUtil {

    /** 界面通用设置：无标题栏（须在setContentView之前调用） */
    public static void setupActivity(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
