/*
 * Fixes the error log path at logs/error.log under the app files directory; getLogFile returns
 * null until init has run.
 */
package com.bravano.vvportal.logs;

import com.bravano.vvportal.MyApplication;

import java.io.File;

/**
 * 日志初始化：日志目录
 */
public class LogInit {
    private static File logFile;

    public static void init() {
        File dir = new File(MyApplication.instance.getFilesDir(), "logs");
        dir.mkdirs();
        logFile = new File(dir, "error.log");
    }

    public static File getLogFile() {
        return logFile;
    }
}
