/*
 * Requests and gives up audio focus on the music stream, and turns each focus change the system
 * reports into one of four listener calls. The instance itself is the registered focus listener,
 * so abandonFocus has to be called on the same object that made the request.
 */
package com.bravano.vvportal.viewer;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音频焦点：申请、放弃，并把焦点变化转给AudioFocusListener
 */
public class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

    public interface AudioFocusListener {
        /** 重新获得焦点 */
        void resume();

        /** 暂时失去焦点 */
        void pauseIfPlaying();

        /** 失去焦点 */
        void pause();

        /** 可降低音量继续播放 */
        void duck();
    }

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocus(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; any other result returns false.
     */
    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus code other than these four is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.duck();
                break;
        }
    }
}
