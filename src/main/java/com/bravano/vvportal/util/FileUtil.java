package com.bravano.vvportal.util;

import android.os.Environment;

import com.bravano.vvportal.logs.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 应用在SD卡上的根目录 */
    public static File getRootDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "vvportal");
        dir.mkdirs();
        return dir;
    }

    /** 书籍封面的本地文件 */
    public static File getCoverFile(int bookId) {
        File dir = new File(getRootDir(), "covers");
        dir.mkdirs();
        return new File(dir, bookId + ".png");
    }

    /** 书籍文件（页面图片等）所在的目录 */
    public static String getBookPath(int bookId) {
        File dir = new File(getRootDir(), "books" + File.separator + bookId);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** SD卡上保存的设备id，没有时返回null */
    public static String readDeviceId() {
        File file = new File(getRootDir(), ".deviceid");
        if (!file.exists())
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            AppLogger.logException(e);
            return null;
        }
    }
}
