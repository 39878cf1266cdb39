/*
 * Runnable that starts a new OpenBookThread of the loading activity for the given download info;
 * any delay comes from whoever posts it.
 */
package com.bravano.vvportal.viewer.activity;

import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;

/**
 * 延时打开书籍：在后台线程中准备阅读器
 */
class ScheduleOpenTask implements Runnable {
    private final ViewerLoadingActivity activity;
    private final DownloadInfo downloadInfo;

    ScheduleOpenTask(ViewerLoadingActivity activity, DownloadInfo downloadInfo) {
        this.activity = activity;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public void run() {
        activity.new OpenBookThread(downloadInfo).start();
    }
}
