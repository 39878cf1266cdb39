/*
 * Bound service with one MediaPlayer that plays course lessons by one-based number, preparing in
 * the background and starting on its own once prepared. setData must come before any play call,
 * since lesson lookup and the limit read the course and media state. The position is written into
 * the shared LessonData on pause, stop and completion and every 500 ms while playing, and passed
 * to an optional listener. After a lesson ends, it plays that lesson again or the next one,
 * depending on the repeat mode.
 */
package com.bravano.vvportal.viewer.course;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;

import java.io.File;

/**
 * 音频课程的播放服务：按课号（从1开始）播放课程的音频，进度写回共享的LessonData
 */
public class LessonAudioPlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlaybackListener {
        /** lessonIndex从0开始，fraction为已播放的比例 */
        void onLessonProgress(int lessonIndex, float fraction);

        void onLessonChanged(int lessonNo);

        void onPlayStateChanged(boolean isPlaying);

        /** 暂停、停止、换课或播完时的播放位置（毫秒），已写入LessonData.position */
        void onPlayProgress(int lessonNo, int position);

        void onLessonCompleted();

        void onLessonPrepared();

        void onPlayError();
    }

    public class LessonAudioBinder extends Binder {
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }

    private final IBinder binder = new LessonAudioBinder();
    private final Handler handler = new Handler();
    /**
     * Posts itself again every 500 ms while playing; start posts it, and pause, stop, completion
     * and errors remove it.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            handler.postDelayed(this, 500);
        }
    };

    private MediaPlayer player;
    private PlaybackListener listener;
    private CourseData course;
    private MediaState mediaState;
    /** 已设置到播放器的课号，0为没有 */
    private int lessonNo;
    /**
     * True from onPrepared until the next reset; guards calls that an unprepared player cannot
     * serve.
     */
    private boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops first so the last position is saved while the player still exists.
        stop();
        player.release();
        super.onDestroy();
    }

    public void setData(CourseData course, MediaState mediaState) {
        this.course = course;
        this.mediaState = mediaState;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public CourseData getCourse() {
        return course;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** 已准备好的同一课从暂停处继续，否则重新播放这一课 */
    public void play(int lessonNo) {
        // Prepared with the same lesson means paused or playing, so it resumes; anything else
        // reloads.
        if (prepared && lessonNo == this.lessonNo) {
            start();
        } else {
            playLesson(lessonNo);
        }
    }

    /** 超出课程或可播放课数（试听限制）的课不播放 */
    public void playLesson(int lessonNo) {
        LessonData lesson = CourseActivityLauncher.getLesson(course, lessonNo - 1);
        // lessonNo is one-based and getLesson takes an index, so lesson 1 is index 0; with
        // lessonLimit 2, lesson 3 is refused even when it exists.
        if (lesson == null || lessonNo > mediaState.lessonLimit) {
            return;
        }
        // Reset through stop first, since the player takes a new source only from the idle state;
        // this also saves the old lesson's position.
        stop();
        this.lessonNo = lessonNo;
        if (listener != null) {
            listener.onLessonChanged(lessonNo);
        }
        try {
            player.setDataSource(getMediaSource(lesson));
            player.prepareAsync();
        } catch (Exception e) {
            AppLogger.logException(e);
            // A failure to set the source goes through the same error path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void playNext() {
        // Counts from course.currentLessonNo, not from the lesson loaded in the player; playLesson
        // ignores a target out of range.
        playLesson(course.currentLessonNo + 1);
    }

    public void playPrevious() {
        playLesson(course.currentLessonNo - 1);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
            savePosition(player.getCurrentPosition());
            notifyState(false);
        }
    }

    /** 停止并清空播放器，保留这一课的播放位置 */
    public void stop() {
        handler.removeCallbacks(progressTask);
        if (prepared) {
            savePosition(player.getCurrentPosition());
        }
        player.reset();
        prepared = false;
        lessonNo = 0;
        notifyState(false);
    }

    public void seekTo(int position) {
        LessonData lesson = currentLesson();
        if (lesson != null) {
            // Stored even when not prepared, so onPrepared resumes from this position.
            lesson.lastPosition = position;
        }
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** 跳到position（毫秒）并播放 */
    public void jumpTo(int position) {
        seekTo(position);
        if (prepared && !player.isPlaying()) {
            start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        LessonData lesson = currentLesson();
        lesson.duration = mp.getDuration();
        // Resumes only from a position strictly inside the lesson; 0, or a position at or past the
        // end, plays from the start.
        if (lesson.lastPosition > 0 && lesson.lastPosition < lesson.duration) {
            mp.seekTo(lesson.lastPosition);
        }
        if (listener != null) {
            listener.onLessonPrepared();
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Kept because the listener callbacks below may change lessonNo.
        int finished = lessonNo;
        handler.removeCallbacks(progressTask);
        // A finished lesson restarts from 0 next time.
        savePosition(0);
        notifyState(false);
        if (listener != null) {
            listener.onLessonCompleted();
        }
        // 监听者可能已停止播放（转到其他页面）
        if (lessonNo != finished) {
            return;
        }
        // Mode 2 plays the same lesson again; any other mode moves on, and past the last lesson or
        // the limit playLesson does nothing.
        if (AppMode.getRepeatMode() == 2) {
            playLesson(finished);
        } else {
            playLesson(finished + 1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTask);
        mp.reset();
        prepared = false;
        lessonNo = 0;
        notifyState(false);
        if (listener != null) {
            listener.onPlayError();
        }
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    private void start() {
        player.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        notifyState(true);
    }

    /** 已下载的课用本地文件，否则从书籍服务器播放 */
    private String getMediaSource(LessonData lesson) {
        File file = FileUtil.getLessonFile(course.id, lesson.fileName);
        // A downloaded lesson plays from the book folder; otherwise lesson file a.mp3 streams from
        // the server's files/a.mp3.
        return file.exists() ? file.getPath() : NetworkUtil.serverUrl("files/" + lesson.fileName);
    }

    private LessonData currentLesson() {
        // Null until setData supplies a course.
        return course == null ? null : CourseActivityLauncher.getLesson(course, lessonNo - 1);
    }

    private void reportProgress() {
        LessonData lesson = currentLesson();
        int position = player.getCurrentPosition();
        lesson.lastPosition = position;
        if (listener != null && lesson.duration > 0) {
            // The fraction is position over duration: 30000 of 120000 ms reports 0.25 for index
            // lessonNo - 1.
            listener.onLessonProgress(lessonNo - 1, (float) position / lesson.duration);
        }
    }

    private void savePosition(int position) {
        LessonData lesson = currentLesson();
        // With no lesson loaded, nothing is saved or reported.
        if (lesson != null) {
            lesson.lastPosition = position;
            if (listener != null) {
                listener.onPlayProgress(lessonNo, position);
            }
        }
    }

    private void notifyState(boolean isPlaying) {
        if (listener != null) {
            listener.onPlayStateChanged(isPlaying);
        }
    }
}
