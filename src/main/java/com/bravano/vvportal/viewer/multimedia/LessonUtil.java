/*
 * Finds a course's lessons by number, by number and type, or by id, and moves the page indicator;
 * number lookups go through CourseActivityLauncher's index conversion.
 */
package com.bravano.vvportal.viewer.multimedia;

import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;

/**
 * 课程播放的小工具：课时查找、页面指示
 */
public class LessonUtil {

    /** 第lessonNo课（从1开始），没有时返回null */
    public static LessonData getLesson(CourseData course, int lessonNo) {
        // The 1-based number is converted with toLessonIndex before the lookup.
        return CourseActivityLauncher.getLesson(course, CourseActivityLauncher.toLessonIndex(lessonNo));
    }

    /** 第lessonNo课且类型为type（2音频、3视频）时返回它，否则null */
    public static LessonData getLessonByMode(CourseData course, int lessonNo, int type) {
        LessonData lesson = getLesson(course, lessonNo);
        // A lesson of the other type gives null, the same as a missing one.
        return lesson != null && lesson.type == type ? lesson : null;
    }

    /** 课时id对应的课号，没有时返回-1 */
    public static int findLessonNo(CourseData course, int lessonId) {
        // Linear scan where the first matching id wins; returns the lessonNo, not the list
        // position.
        for (LessonData lesson : course.lessons) {
            if (lesson.id == lessonId)
                return lesson.lessonNo;
        }
        return -1;
    }

    public static void updateIndicator(int page, MultimediaCircleIndicator indicator) {
        indicator.setCurrentPage(page);
    }
}
