/*
 * Actions a lesson list sends to its host: a lesson tapped, downloaded or cancelled, plus replay
 * and audition.
 */
package com.bravano.vvportal.callback;

import com.bravano.vvportal.viewer.course.model.LessonData;

/**
 * 节目单的操作
 */
public interface PlaybackCallback {
    void onLessonClick(LessonData lessonData);

    /** 重播：转到书籍详情 */
    void onReplayClick();

    /** 试看结束：转到购买页 */
    void onAuditionClick();

    void onLessonDownloadClick(LessonData lessonData);

    void onLessonCancelClick(LessonData lessonData);
}
