/*
 * In-memory bitmap cache for Volley's ImageLoader, sized to one eighth of the heap limit and
 * measured in bytes.
 */
package com.bravano.vvportal.manager;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * ImageLoader的内存缓存，按字节计，占可用内存的八分之一
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        // e.g. a 256 MB maxMemory gives a 32 MB budget.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Sizes must be in bytes to match the byte budget; least recently used entries are evicted
        // once the total passes it.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
