package com.bravano.vvportal.callback;

/**
 * 课时切换的事件
 */
public interface LessonEventListener {
    /** 将要播放下一课 */
    default void onPlayNextRequested() {
    }
}
