/*
 * Logs MediaPlayer errors together with the file name and resets the service, so a failed file
 * leaves no half-prepared player behind.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.media.MediaPlayer;

import com.bravano.vvportal.logs.AppLogger;

class ErrorListener implements MediaPlayer.OnErrorListener {
    private final MediaPlayerService service;

    ErrorListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.logException(new IllegalStateException("MediaPlayer error " + what + "/" + extra + " for " + service.fileName));
        service.stopAndReset();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
