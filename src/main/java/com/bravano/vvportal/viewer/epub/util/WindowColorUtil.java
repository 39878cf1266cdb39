/*
 * Reads and replaces the window background as a plain color.
 */
package com.bravano.vvportal.viewer.epub.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

/**
 * 窗口背景色（阅读背景）
 */
public class WindowColorUtil {

    public static int getColor(Window window) {
        Drawable background = window.getDecorView().getBackground();
        // Returns 0 when the background is missing or not a solid color.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public static void setColor(Window window, int color) {
        // Replaces any previous background drawable.
        window.setBackgroundDrawable(new ColorDrawable(color));
    }
}
