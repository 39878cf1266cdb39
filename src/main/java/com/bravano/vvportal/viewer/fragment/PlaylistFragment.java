/*
 * Dialog listing a course's lessons with each lesson's download state and a download or stop
 * button per row, plus an access bar when the book lacks full access. The course, book data and
 * selected row arrive as Serializable arguments read in onCreate; later updates come through
 * setBookData, setSelection and notifyItemChanged, which redraw the rows. Every user action goes
 * to one PlaybackCallback and is ignored while none is set. The row buttons share the fragment as
 * their click listener, which tells them apart by id and tag.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.callback.PlaybackCallback;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.ecnup.afIkuh2.R;

/**
 * 课程列表：选课播放、下载或停止下载一课；没有全部权限时可转到书籍或课程页
 */
public class PlaylistFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private CourseData course;
    private BookData bookData;
    /**
     * Row whose title is drawn selected and to which the list scrolls.
     */
    private int selection;
    private PlaybackCallback listener;

    private ListView listView;
    private View accessBar;
    /**
     * One adapter for the fragment's whole life, so changes made while the view is gone show when
     * it is rebuilt.
     */
    private final LessonAdapter adapter = new LessonAdapter();

    public static PlaylistFragment newInstance(CourseData course, BookData bookData, int selection) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", course);
        args.putSerializable("KEY_BOOK_DATA", bookData);
        args.putInt("KEY_SELECTION", selection);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        course = (CourseData) getArguments().getSerializable("KEY_COURSE_DATA");
        bookData = (BookData) getArguments().getSerializable("KEY_BOOK_DATA");
        selection = getArguments().getInt("KEY_SELECTION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        listView = (ListView) view.findViewById(R.id.lv_playlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Scrolls the saved row into view as soon as the list exists.
        listView.setSelection(selection);
        accessBar = view.findViewById(R.id.ll_playlist_access);
        view.findViewById(R.id.btn_playlist_book).setOnClickListener(this);
        view.findViewById(R.id.btn_playlist_course).setOnClickListener(this);
        // Uses the current bookData, which setBookData may have replaced after the arguments were
        // read.
        updateAccessBar();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        accessBar = null;
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public void setBookData(BookData bookData) {
        this.bookData = bookData;
        // Lock state and status text depend on bookData, so every row is redrawn.
        adapter.notifyDataSetChanged();
        updateAccessBar();
    }

    public void setSelection(int index) {
        selection = index;
        // Redrawn so the old row loses its selected title and the new one gains it.
        adapter.notifyDataSetChanged();
        if (listView != null) {
            listView.setSelection(index);
        }
    }

    /** 超出范围的index不处理 */
    public void notifyItemChanged(int index) {
        // Any valid index redraws every row: with 10 lessons, 10 is ignored and 9 is accepted.
        if (index >= 0 && index < adapter.getCount()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The lesson at the tapped row is passed as it is, locked or not.
            listener.onLessonClick(course.lessons.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btn_playlist_book) {
            // The book button maps to onReplayClick and the course button to onAuditionClick.
            listener.onReplayClick();
        } else if (v.getId() == R.id.btn_playlist_course) {
            listener.onAuditionClick();
        } else {
            // Any other view is a row's download button, whose tag getView set to that row's
            // lesson.
            LessonData lesson = (LessonData) v.getTag();
            // 下载中或等待中的课停止下载，其余开始下载
            if (lesson.downloadStatus == 1 || lesson.downloadStatus == 4) {
                listener.onLessonCancelClick(lesson);
            } else {
                listener.onLessonDownloadClick(lesson);
            }
        }
    }

    private boolean isLocked(LessonData lesson) {
        // With trialLessonCount 2 and no full access, lessons 1 and 2 are open and 3 onward are
        // locked; with full access nothing is locked.
        return !AccessUtils.hasFullAccess(bookData) && lesson.lessonNo > course.trialLessonCount;
    }

    private void updateAccessBar() {
        if (accessBar != null) {
            accessBar.setVisibility(AccessUtils.hasFullAccess(bookData) ? View.GONE : View.VISIBLE);
        }
    }

    private class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No course gives an empty list rather than a failure.
            return course == null ? 0 : course.lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return course.lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every field below is set on each call, including the tag and the
            // click listener.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_lesson, parent, false);
            }
            LessonData lesson = course.lessons.get(position);
            TextView titleView = (TextView) convertView.findViewById(R.id.tv_playlist_title);
            TextView statusView = (TextView) convertView.findViewById(R.id.tv_playlist_status);
            Button downloadButton = (Button) convertView.findViewById(R.id.btn_playlist_download);

            titleView.setText(lesson.title);
            titleView.setSelected(position == selection);
            boolean locked = isLocked(lesson);
            // Locked text wins over any download state; status 1 shows progress, and every other
            // status takes its text from the playlist_status array by value, so that array needs
            // an entry for each status used.
            if (locked) {
                statusView.setText(R.string.playlist_locked);
            } else if (lesson.downloadStatus == 1) {
                statusView.setText(getString(R.string.playlist_progress, lesson.downloadProgress));
            } else {
                statusView.setText(getResources().getStringArray(R.array.playlist_status)[lesson.downloadStatus]);
            }
            // Statuses 1 and 4 show a stop button, matching the cancel branch in onClick.
            boolean downloading = lesson.downloadStatus == 1 || lesson.downloadStatus == 4;
            downloadButton.setText(downloading ? R.string.playlist_stop : R.string.playlist_download);
            // INVISIBLE keeps the row layout the same whether or not the button shows.
            downloadButton.setVisibility(locked || lesson.downloadStatus == 3 ? View.INVISIBLE : View.VISIBLE);
            downloadButton.setTag(lesson);
            downloadButton.setOnClickListener(PlaylistFragment.this);
            return convertView;
        }
    }
}
