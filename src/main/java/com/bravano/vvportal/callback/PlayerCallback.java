package com.bravano.vvportal.callback;

/**
 * 视频画面报告的播放器事件
 */
public interface PlayerCallback {
    /** 画面无法接到播放器上 */
    void onPlaybackError();

    /** MediaPlayer的info事件（what, extra），如缓冲开始与结束 */
    void onVideoInfo(int what, int extra);
}
