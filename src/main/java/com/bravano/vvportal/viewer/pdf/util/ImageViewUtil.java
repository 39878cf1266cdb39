/*
 * Helper that blanks an ImageView's bitmap in place, keeping the bitmap itself.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewUtil {

    /** 擦掉图片内容，bitmap 留着再用 */
    public static void clearImage(ImageView view) {
        Drawable d = view.getDrawable();
        // Only a BitmapDrawable holding a bitmap is erased, and any other drawable or none is left
        // as is; invalidate makes the view redraw the now transparent pixels.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            ((BitmapDrawable) d).getBitmap().eraseColor(Color.TRANSPARENT);
            view.invalidate();
        }
    }
}
