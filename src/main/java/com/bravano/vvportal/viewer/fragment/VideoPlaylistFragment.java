/*
 * Lists a course's lessons as rows built once in onCreateView from the "course", "book" and
 * "index" arguments. Single rows are redrawn through refreshLesson whenever the book, the current
 * lesson or the download state changes. A lesson is locked when the book lacks full access and its
 * lessonNo is past the course's trial count; clicks on a locked row go to onAuditionClick, and its
 * download button is disabled. The book and the index are also written back into the arguments, so
 * a recreated fragment starts from the latest values.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.callback.PlaybackCallback;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.ecnup.afIkuh2.R;

/**
 * 视频课程的节目单：点课时播放（试看以外的课时转到购买），下载或取消下载
 */
public class VideoPlaylistFragment extends Fragment {
    private PlaybackCallback listener;
    private CourseData course;
    private BookData book;
    private int currentIndex;
    private LinearLayout lessonList;

    public static VideoPlaylistFragment newInstance(CourseData course, BookData book, int index) {
        Bundle args = new Bundle();
        args.putSerializable("course", course);
        args.putSerializable("book", book);
        args.putInt("index", index);
        VideoPlaylistFragment fragment = new VideoPlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        course = (CourseData) getArguments().getSerializable("course");
        book = (BookData) getArguments().getSerializable("book");
        currentIndex = getArguments().getInt("index");
        View view = inflater.inflate(R.layout.fragment_video_playlist, container, false);
        lessonList = view.findViewById(R.id.ll_video_lessons);
        // One row per lesson, in the same order, so a row index is also a lesson index.
        for (int i = 0; i < course.lessons.size(); i++) {
            lessonList.addView(inflater.inflate(R.layout.item_video_lesson, lessonList, false));
            refreshLesson(i);
        }
        return view;
    }

    public void setBook(BookData book) {
        this.book = book;
        getArguments().putSerializable("book", book);
        // Before onCreateView lessonList is null, so only the field and the argument change.
        for (int i = 0; lessonList != null && i < lessonList.getChildCount(); i++)
            refreshLesson(i);
    }

    public void setCurrentLesson(int index) {
        int old = currentIndex;
        currentIndex = index;
        getArguments().putInt("index", index);
        // Redraws both rows so the old one loses the current background; an out-of-range old index
        // is ignored by refreshLesson.
        refreshLesson(old);
        refreshLesson(index);
    }

    /** 重新显示下标index的课时，越界时什么也不做 */
    public void refreshLesson(int index) {
        if (lessonList == null || index < 0 || index >= lessonList.getChildCount())
            return;
        final LessonData lesson = course.lessons.get(index);
        // Example: with trialLessonCount 2 and no full access, lessons 1 and 2 are open and lesson
        // 3 is locked.
        final boolean locked = !AccessUtils.hasFullAccess(book) && lesson.lessonNo > course.trialLessonCount;
        View row = lessonList.getChildAt(index);
        TextView title = row.findViewById(R.id.tv_lesson_title);
        title.setText(getString(locked ? R.string.lesson_title_locked : R.string.lesson_title, lesson.lessonNo, lesson.title));
        row.setBackgroundResource(index == currentIndex ? R.color.lesson_current : R.color.lesson_normal);
        // The lock state is captured when the row is drawn, so a change in access shows only after
        // a redraw, which setBook does for every row.
        row.setOnClickListener(v -> {
            if (locked)
                listener.onAuditionClick();
            else
                listener.onLessonClick(lesson);
        });
        Button download = row.findViewById(R.id.btn_lesson_download);
        String status = getResources().getStringArray(R.array.download_status)[lesson.downloadStatus];
        // While downloading (status 1) the text gets the percentage, e.g. progress 40 gives the
        // status text followed by " 40%".
        download.setText(lesson.downloadStatus == 1 ? status + " " + lesson.downloadProgress + "%" : status);
        // Disabled for locked lessons and for finished downloads (status 3).
        download.setEnabled(!locked && lesson.downloadStatus != 3);
        download.setOnClickListener(v -> {
            // Downloading (1) or waiting (4) makes a click cancel; any other state starts a
            // download.
            if (lesson.downloadStatus == 1 || lesson.downloadStatus == 4)
                listener.onLessonCancelClick(lesson);
            else
                listener.onLessonDownloadClick(lesson);
        });
    }
}
