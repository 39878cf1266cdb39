/*
 * Decodes the image file at a path into a Bitmap.
 */
package com.bravano.vvportal.common.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /** 读取图片文件；文件不存在或无法解码时返回null */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
