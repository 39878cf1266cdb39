/*
 * Maps covers, EPUB files, lesson media and the device id to fixed places under a vvportal folder
 * on external storage. Each directory getter calls mkdirs on every use, so callers get a path
 * whose parent folder exists without a separate setup step. Only the lesson path checks first that
 * storage is mounted; the other getters build paths either way.
 */
package com.bravano.vvportal.util;

import android.graphics.Bitmap;
import android.os.Environment;

import android.text.TextUtils;

import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.logs.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /**
     * True only when the storage state is MEDIA_MOUNTED, so a read-only mount counts as
     * unavailable.
     */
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

    /** 新闻分享图片的本地文件 */
    public static File getServiceCoverFile(int serviceId) {
        // Shares the covers folder with book covers, and getCoverFile(0) is used only for its
        // parent, so serviceId 7 maps to covers/service_7.png.
        return new File(getCoverFile(0).getParentFile(), "service_" + serviceId + ".png");
    }

    /**
     * 课时媒体、字幕等书籍文件的本地位置：name为书籍服务器上的路径，按文件名存放在书籍目录下；
     * name为空时返回null，没有SD卡时抛出BookException
     */
    public static File getLessonFile(int bookId, String name) {
        if (TextUtils.isEmpty(name))
            return null;
        if (!isSdCardAvailable())
            throw new BookException("no sd card");
        // Only the part after the last slash is kept, so a server path media/3/a.mp3 becomes a.mp3
        // under books/<bookId>; a name with no slash is used whole, because lastIndexOf returns
        // -1.
        return new File(getBookPath(bookId), name.substring(name.lastIndexOf('/') + 1));
    }

    public static File getSubtitleFile(int bookId, String name) throws BookException {
        return getLessonFile(bookId, name);
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** EPUB书籍文件：按书籍文件名和文件版本存放 */
    public static File getBookFile(String bookKey, int fileVersion) {
        File dir = new File(getRootDir(), "epub");
        dir.mkdirs();
        // Putting the version in the name keeps each file version separate: key abc with version 3
        // gives epub/abc_3.epub.
        return new File(dir, bookKey + "_" + fileVersion + ".epub");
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
            // Trimmed so that a trailing newline in the file does not become part of the id; a
            // read error is logged and treated like a missing file.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            AppLogger.logException(e);
            return null;
        }
    }
}
