package com.bravano.vvportal.helper.course;

import com.bravano.vvportal.MyApplication;

import java.io.File;

/**
 * 书籍的缓存文件（如未下载完的字幕）
 */
public class BookCacheCleaner {

    public static File getCacheDir(int bookId) {
        File dir = new File(MyApplication.instance.getCacheDir(), "books/" + bookId);
        dir.mkdirs();
        return dir;
    }

    /** 退出书籍时删除它的缓存文件 */
    public static void clearCache(int bookId) {
        File[] files = getCacheDir(bookId).listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
    }
}
