/*
 * Checks that the requested audio file exists as a regular file and hands its path to the service
 * as the data source. A missing file resets the service instead of announcing success.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.File;

/**
 * 把页面音频文件交给播放器作数据源（书籍服务器的媒体不加密，mediaPassword 为空），完成后通知服务
 */
class DecodeTask implements Runnable {
    private final MediaPlayerService service;

    DecodeTask(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // A directory or a missing path takes the else branch, so no success broadcast is sent.
        if (new File(service.fileName).isFile()) {
            service.dataSource = service.fileName;
            service.broadcastDecodeSuccess();
        } else {
            service.stopAndReset();
        }
    }
}
