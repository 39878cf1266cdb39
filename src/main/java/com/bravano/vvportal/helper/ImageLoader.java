/*
 * Puts text into a TextView, showing null as an empty string.
 */
package com.bravano.vvportal.helper;

import android.widget.TextView;

/**
 * 界面文字的小工具
 */
public class ImageLoader {

    /** null显示为空 */
    public static void setText(TextView view, String text) {
        view.setText(text == null ? "" : text);
    }
}
