/*
 * Logs an exception to logcat and, once LogInit has set a log file, appends one line with the
 * current millisecond time and the exception's string form; the class lock keeps lines from
 * concurrent threads from mixing.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 错误日志：写入日志文件，由LogUploadTask上传
 */
public class AppLogger {
    private static final String TAG = "vvportal";

    public static void logException(Throwable e) {
        Log.e(TAG, "error", e);
        File file = LogInit.getLogFile();
        // Before LogInit.init runs the file is null and only logcat gets the error.
        if (file == null)
            return;
        synchronized (AppLogger.class) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(System.currentTimeMillis() + " " + e);
            } catch (IOException writeError) {
                Log.w(TAG, "log file not writable", writeError);
            }
        }
    }
}
