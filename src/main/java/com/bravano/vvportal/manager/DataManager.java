/*
 * Stores each bitmap as a PNG file named by its key in the bitmaps folder of the app cache dir,
 * written by putBitmap and decoded back by getBitmap.
 */
package com.bravano.vvportal.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的磁盘缓存（应用缓存目录下bitmaps/键名），在工作线程里调用
 */
public class DataManager {

    private File file(String key) {
        File dir = new File(MyApplication.instance.getCacheDir(), "bitmaps");
        // mkdirs runs on every lookup so the folder exists before writing; the key is used
        // directly as the file name.
        dir.mkdirs();
        return new File(dir, key);
    }

    /** 没有缓存时返回null */
    public Bitmap getBitmap(String key) {
        File f = file(key);
        // A missing file gives null without any decoding.
        return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            // PNG is lossless, so the quality 100 is ignored; a failed write is logged and not
            // reported to the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }
}
