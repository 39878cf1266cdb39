/*
 * Checked, so every caller of code that throws it must catch it or declare it.
 */
package com.bravano.vvportal.exception;

/**
 * 课时无法播放（课号超出范围、类型不对、数据源打不开）
 */
public class PlaybackException extends Exception {
    public PlaybackException(String message) {
        super(message);
    }
}
