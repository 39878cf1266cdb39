/*
 * Reacts when the MediaPlayer has prepared: it stores the duration, then either seeks to the
 * requested start or starts at once.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.media.MediaPlayer;

/**
 * 准备好后记下时长；有开始点时先跳过去（跳完由 SeekCompleteListener 开播）
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    private final MediaPlayerService service;

    PreparedListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        service.totalDuration = mp.getDuration();
        // Example: startTime 0 starts immediately, while startTime 5000 seeks first and
        // SeekCompleteListener starts playback.
        if (service.startTime > 0) {
            service.seekTo(service.startTime);
        } else {
            service.startPlayback();
        }
    }
}
