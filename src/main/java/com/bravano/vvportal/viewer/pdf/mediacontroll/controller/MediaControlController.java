/*
 * Keeps one shared MediaController for the reader, so video positions saved in videoStates outlive
 * any single activity.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

/**
 * 页面媒体控制器的单例；PDFVideoActivity 退出时把视频状态交回这里
 */
public class MediaControlController extends MediaController {
    private static final MediaControlController instance = new MediaControlController();

    public static MediaControlController getInstance() {
        return instance;
    }

    /** PDFVideoActivity 退出时交回视频的播放状态（1 播放，2 暂停）和位置，下次打开同一视频从这里接着播 */
    public void saveState(int playState, int linkId, int position, boolean toolbarShown) {
        // Entries are keyed by linkId and overwrite earlier ones. playVideo reads index 1 as the
        // resume position. toolbarShown is not stored.
        videoStates.put(linkId, new int[]{playState, position});
    }
}
