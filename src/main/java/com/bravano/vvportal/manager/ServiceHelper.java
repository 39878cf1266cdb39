/*
 * Puts bitmaps into a memory LRU cache and copies each one to the disk cache in the background.
 */
package com.bravano.vvportal.manager;

import android.graphics.Bitmap;

import com.bravano.vvportal.MyApplication;

/**
 * 图片的内存缓存；放入的图片同时交给DataManager写入磁盘缓存
 */
public class ServiceHelper {
    private final BitmapLruCache memory = new BitmapLruCache();

    public Bitmap getBitmap(String key) {
        return memory.getBitmap(key);
    }

    public void putBitmap(final String key, final Bitmap bitmap) {
        memory.putBitmap(key, bitmap);
        // The disk write runs on the thread pool through the app's shared DataManager, so
        // putBitmap does not wait for it; getBitmap reads only memory and never that disk copy.
        MyApplication.instance.threadPool.execute(() -> MyApplication.instance.dataManager.putBitmap(key, bitmap));
    }
}
