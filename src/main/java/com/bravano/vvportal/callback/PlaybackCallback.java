package com.bravano.vvportal.callback;

import com.bravano.vvportal.viewer.course.model.LessonData;

/**
 * 课程列表的操作
 */
public interface PlaybackCallback {

    void onLessonClick(LessonData lessonData);

    /** 转到书籍阅读 */
    void onPlayVideoMode();

    void onLessonDownloadStart(LessonData lessonData);

    void onLessonDownloadStop(LessonData lessonData);

    /** 转到课程页 */
    void onPlayAudioMode();
}
