package com.bravano.vvportal.viewer.multimedia;

import android.widget.TextView;

import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;

import java.util.Locale;

/**
 * 课程播放的小工具：课时查找、进度换算、时间文字
 */
public class LessonUtil {

    /** 第lessonNo课（从1开始），没有时返回null */
    public static LessonData getLesson(CourseData course, int lessonNo) {
        return CourseActivityLauncher.getLesson(course, CourseActivityLauncher.toLessonIndex(lessonNo));
    }

    /** 第lessonNo课且类型为type（2音频、3视频）时返回它，否则null */
    public static LessonData getLessonByMode(CourseData course, int lessonNo, int type) {
        LessonData lesson = getLesson(course, lessonNo);
        return lesson != null && lesson.type == type ? lesson : null;
    }

    /** 课时id对应的课号，没有时返回-1 */
    public static int findLessonNo(CourseData course, int lessonId) {
        for (LessonData lesson : course.lessons) {
            if (lesson.id == lessonId)
                return lesson.lessonNo;
        }
        return -1;
    }

    /** 毫秒显示为 分:秒 */
    public static void setTimeText(TextView view, int ms) {
        int s = Math.max(ms, 0) / 1000;
        view.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }

    public static void updateIndicator(int page, MultimediaCircleIndicator indicator) {
        indicator.setCurrentPage(page);
    }
}
