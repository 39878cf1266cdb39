/*
 * Uploads the whole log file to the report endpoint with the device id, then deletes the file.
 * isUploadPending is raised before the work and lowered only after the delete, so it stays true
 * when the upload fails offline.
 */
package com.bravano.vvportal;

import com.bravano.vvportal.logs.LogInit;
import com.bravano.vvportal.network.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 上传已记录的错误日志，成功后清空日志文件；离线时留待下次
 */
public class LogUploadTask implements Runnable {
    private final MyApplication app;

    public LogUploadTask(MyApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        File file = LogInit.getLogFile();
        // There is nothing to send when the file is missing or empty, and the flag is left as it
        // was.
        if (file == null || !file.exists() || file.length() == 0)
            return;
        app.isUploadPending = true;
        try {
            String log;
            // The read and the delete each hold the AppLogger class lock, so neither interleaves
            // with other code that locks that class.
            synchronized (com.bravano.vvportal.logs.AppLogger.class) {
                log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            NetworkUtil.request("report/log?device=" + app.deviceId, log);
            synchronized (com.bravano.vvportal.logs.AppLogger.class) {
                file.delete();
            }
            app.isUploadPending = false;
        } catch (IOException e) {
            // 离线：日志保留，isUploadPending仍为true
        }
    }
}
