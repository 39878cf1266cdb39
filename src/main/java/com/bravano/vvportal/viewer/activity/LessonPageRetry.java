/*
 * Posted runnable that tries again to show one lesson's page on ContentAudioActivity, and skips
 * the attempt when the activity is already finishing.
 */
package com.bravano.vvportal.viewer.activity;

import com.bravano.vvportal.viewer.course.model.LessonData;

/**
 * 课程页还没有创建时，稍后再显示一次
 */
class LessonPageRetry implements Runnable {

    private final ContentAudioActivity activity;
    private final LessonData lessonData;

    LessonPageRetry(ContentAudioActivity activity, LessonData lessonData) {
        this.activity = activity;
        this.lessonData = lessonData;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.showLessonPage(lessonData);
        }
    }
}
