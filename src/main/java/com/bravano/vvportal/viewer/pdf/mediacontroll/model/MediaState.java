/*
 * Holds the page-audio play flag and the current hotspot in one static instance.
 * MediaPlayerService and MediaController read and change it directly, with no locking.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import com.bravano.vvportal.viewer.pdf.data.PageData;

/**
 * 页面音频的播放状态（单例，服务和阅读界面共用）
 */
public class MediaState {
    private static final MediaState instance = new MediaState();

    /** 正在播放（或准备中）的热区 */
    public PageData.Link currentMedia;
    /**
     * Read by MediaController to decide whether to pause, toggle the play icon or remember to
     * resume.
     */
    private boolean playing;
    /** 最近播完（到结束点）的热区 */
    private int playingLinkId = -1;

    public static MediaState getInstance() {
        return instance;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isAudioPlaying() {
        return playing;
    }

    public void setPlayingLinkId(int linkId) {
        playingLinkId = linkId;
    }

    public int getPlayingLinkId() {
        return playingLinkId;
    }

    /**
     * Clears the play flag and currentMedia but leaves playingLinkId as it was.
     */
    public void reset() {
        playing = false;
        currentMedia = null;
    }
}
