/*
 * Shared helpers for the audio, video and multimedia course screens: passing book, course and
 * media state through an Intent, turning 1-based lesson numbers into list indexes and
 * bounds-checked lookups, saving a lesson's play position both on the in-memory CourseData and
 * through LessonDataManager, scaling progress values, formatting times, choosing a local or remote
 * video source, and finding or adding the video control fragment under one shared tag.
 */
package com.bravano.vvportal.helper.course;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.fragment.VideoControlFragment;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.ecnup.afIkuh2.R;

import java.io.File;
import java.util.Locale;

/**
 * 课程播放界面共用的方法
 */
public class CourseActivityLauncher {

    /** 课程播放界面（音频、视频、多媒体）读取的启动参数 */
    public static void putCourseExtras(Intent intent, BookData book, CourseData course, MediaState mediaState) {
        // A null intent is ignored instead of failing.
        if (intent == null)
            return;
        intent.putExtra("KEY_BOOK_DATA", book);
        intent.putExtra("KEY_COURSE_DATA", course);
        intent.putExtra("KEY_MEDIA_STATE_DATA", mediaState);
    }

    /** 课时号（从1开始）对应的下标 */
    public static int toLessonIndex(int lessonNo) {
        return lessonNo - 1;
    }

    /** 下标index的课时，没有时返回null */
    public static LessonData getLesson(CourseData course, int index) {
        // Returns null for a null course, a null lesson list or an index outside 0..size-1, so
        // getNextLesson on the last lesson gives null.
        if (course == null || course.lessons == null || index < 0 || index >= course.lessons.size())
            return null;
        return course.lessons.get(index);
    }

    public static LessonData getNextLesson(CourseData course, int index) {
        return getLesson(course, index + 1);
    }

    /** 保存下标index课时的播放位置，它成为课程的当前课时 */
    public static void savePosition(CourseData course, int index, int position) {
        LessonData lesson = getLesson(course, index);
        if (lesson == null)
            return;
        // The in-memory lesson and course are updated before persisting, so screens holding this
        // CourseData see the new position without reloading; an out-of-range index saves nothing.
        lesson.lastPosition = position;
        course.currentLessonNo = lesson.lessonNo;
        LessonDataManager.getInstance().savePosition(course.id, lesson.lessonNo, position);
    }

    /** 把0..fromMax上的value换算到0..toMax上，fromMax为0时返回0 */
    public static int convertProgress(int value, int fromMax, int toMax) {
        // Multiplying as long keeps the product from overflowing int, e.g. value 1800000, toMax
        // 10000 and fromMax 3600000 give 18000000000 / 3600000 = 5000; the result is truncated
        // toward zero.
        return fromMax == 0 ? 0 : (int) ((long) value * toMax / fromMax);
    }

    /** 毫秒显示为 分:秒 */
    public static void setTimeText(TextView view, int ms) {
        // Negative values clamp to zero and leftover milliseconds are dropped, e.g. 125999 ms
        // gives 125 s, shown as 02:05; minutes do not roll into hours, so 3725000 ms shows as
        // 62:05, and Locale.US keeps the digits ASCII whatever the device locale.
        int s = Math.max(ms, 0) / 1000;
        view.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }

    /** 课时的视频：已下载时播放本地文件，否则播放书籍服务器上的 */
    public static void setVideoSource(FullScreenVideoView videoView, LessonData lesson) {
        File file = FileUtil.getLessonFile(lesson.courseId, lesson.fileName);
        // The lesson's local file is used whenever it exists; otherwise the same fileName is
        // streamed from files/ on the book server.
        if (file != null && file.exists())
            videoView.setVideoPath(file.getPath());
        else
            videoView.setVideoURI(Uri.parse(NetworkUtil.serverUrl("files/" + lesson.fileName)));
    }

    public static VideoControlFragment findVideoControlFragment(FragmentManager fragmentManager) {
        // Returns null when no fragment with this tag has been added; the cast expects the tag to
        // hold only a VideoControlFragment.
        return (VideoControlFragment) fragmentManager.findFragmentByTag("frag_video_control");
    }

    public static void addVideoControlFragment(FragmentTransaction transaction, VideoControlFragment fragment) {
        // commit only schedules the transaction, so findVideoControlFragment called right after
        // may not see the fragment yet; both methods must use the same tag.
        transaction.add(R.id.container_video_control, fragment, "frag_video_control").commit();
    }
}
