/*
 * Starts playback once the first seek, to the start point, has finished.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.media.MediaPlayer;

/**
 * 开播前跳到开始点完成后开播；播放中的拖动不再重复开播
 */
class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    private final MediaPlayerService service;

    SeekCompleteListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // A seek during playback finds the player already playing, so startPlayback is not called
        // again.
        if (!mp.isPlaying()) service.startPlayback();
    }
}
