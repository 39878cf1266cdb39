/*
 * Ends playback when the MediaPlayer reaches the end of the file. It tells the service playback
 * completed, resets the player, then broadcasts "paused" so MediaController refreshes its buttons.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.content.Intent;
import android.media.MediaPlayer;

import com.bravano.vvportal.util.ReceiverUtil;

/**
 * 文件播完（没有结束点或结束点在文件末尾之后）
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
    private final MediaPlayerService service;

    CompletionListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is reported before stopAndReset, while the service still holds the state of
        // the finished playback.
        service.onPlaybackComplete();
        service.stopAndReset();
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.paused"));
    }
}
