/*
 * Plays a course's lessons full screen in a FullScreenVideoView and connects that player to a
 * control fragment and an optional playlist fragment through listener callbacks. Course, book and
 * media-state data come from the launching Intent or from the saved Bundle. One Handler runs the
 * toolbar auto-hide task, the 500 ms progress poller and two delayed startup posts. Subtitles go
 * from a download task to a file-load task to an in-memory cue list, and each progress update
 * starts a lookup task whose result fills the subtitle text view. Download broadcasts update each
 * lesson's status and progress in the course model and refresh the playlist.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.LessonEventListener;
import com.bravano.vvportal.callback.PlaybackCallback;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.ScreenUtil;
import com.bravano.vvportal.helper.ToastUtil;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.helper.course.FragmentTransactions;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.fragment.VideoControlFragment;
import com.bravano.vvportal.viewer.fragment.VideoPlaylistFragment;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask;
import com.bravano.vvportal.viewer.video.SubtitleFileLoadTask;
import com.bravano.vvportal.viewer.video.VideoInfoLoadTask;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentVideoActivity extends BaseViewerActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, DownloadTask.SubtitleDownloadListener, PlaybackCallback, LessonEventListener, VideoControlFragment.VideoControlListener,
        SubtitleLoadTask.SubtitleLoadListener, SubtitleFileLoadTask.SubtitleTaskListener, FullScreenVideoView.FullScreenGestureListener {

    /**
     * These are Bundle keys, and the course, book and media-state keys are also the Intent extra
     * names that restoreState reads on a fresh start.
     */
    private static final String KEY_TOOLBAR_SHOW = "KEY_TOOLBAR_SHOW";
    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    private static final String KEY_CURRENT_LESSON = "KEY_CURRENT_LESSON";
    private static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
    private static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    private static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    private static final String KEY_MEDIA_STATE_DATA = "KEY_MEDIA_STATE_DATA";
    private static final String KEY_SUBTITLE_DATA = "KEY_SUBTITLE_DATA";
    private static final String KEY_RESTORE_PLAY_VIDEO = "KEY_RESTORE_PLAY_VIDEO";
    private static final String KEY_DURATION = "KEY_DURATION";

    /**
     * Created in restoreState, so nothing may post to it before that runs; onDestroy clears every
     * post with a null token.
     */
    private Handler handler;
    private ToolbarHideTask hideControlsTask;
    private ProgressUpdateTask progressUpdateTask;

    private VideoControlFragment controlFragment;

    private FullScreenVideoView videoView;

    private TextView subtitleView;
    private View subtitleLayout;

    /**
     * Starts from AppMode in restoreState, and onSubtitleClick writes every toggle back to
     * AppMode.
     */
    public boolean subtitleEnabled;
    /**
     * True only while a lift applied by animateSubtitleOffset(true) has not yet been undone by the
     * hide branch.
     */
    private boolean subtitleLifted;

    /**
     * Each is also stored in the task holder so onRestoreInstanceState can re-attach it; a
     * non-null value blocks prepareLessonSubtitles from starting a second one until the matching
     * clear method runs.
     */
    private DownloadTask subtitleDownloadTask;
    private SubtitleFileLoadTask subtitleLoadTask;

    /**
     * Still 0 when restoreState starts on a fresh launch; after restoreState it holds one of the
     * two constants below.
     */
    private int playState;
    private static final int PLAY_STATE_PLAYING = 1;
    private static final int PLAY_STATE_PAUSED = 2;

    /**
     * Code from ScreenUtil for the book's pay and charge types; advanceToNextLesson acts only on 1
     * and 2 at the last lesson, and any other value falls through to the normal next-lesson path.
     */
    private int finishAction;

    CourseData course;
    int lessonIndex;
    private BookData book;
    private MediaState mediaState;

    /**
     * Last known position in milliseconds; onPause, onResume and onPrepared treat 0 as no saved
     * position.
     */
    private int playPosition;
    /**
     * Remains 0 until onPrepared reads it from the view, and onSeekEnd and ProgressUpdateTask skip
     * conversion while it is 0.
     */
    public int duration;

    /**
     * Raw seek-bar value from dragging; it becomes a millisecond position only in onSeekEnd.
     */
    private int seekProgress;

    public int seekBarMax;

    /**
     * Set by onPause when it interrupts playback and consumed once by onWindowFocusChanged; it is
     * also saved so a recreated activity resumes too.
     */
    private boolean resumeOnFocus;
    private boolean windowFocused;
    private boolean toolbarVisible;

    private BroadcastReceiver downloadReceiver;

    private float buttonSize;

    /**
     * Cues for the current lesson only; null or empty makes prepareLessonSubtitles load them from
     * disk or download them.
     */
    private ArrayList<SubtitleItem> subtitleList;

    /**
     * Private pool used only for cue lookups; subtitle downloads and file loads run on the
     * application's shared pool.
     */
    private ExecutorService threadPool;

    /**
     * Removes every pending handler post, including toolbar hiding, progress updates and the
     * delayed lesson start, so none of them runs after destruction. Listeners are detached so
     * running subtitle tasks stop calling back into this instance. The tasks stay in the task
     * holder and are re-attached in onRestoreInstanceState.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done at the start of onCreate.
        ReceiverUtil.unregisterReceiver(downloadReceiver);
        handler.removeCallbacksAndMessages(null);
        // Per ExecutorService, lookups already submitted still run, but new submissions are
        // rejected after this.
        threadPool.shutdown();

        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(null);
        }

        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.setListener(null);
        }
    }

    @Override
    protected void loadBookInfo() {
        // The task is recorded in the task holder, next to the subtitle tasks.
        videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, book.id);
        getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
    }

    @Override
    protected void onBookUpdated(int bookId) {
        // Updates for other books are ignored; for this book the same load as loadBookInfo is
        // started again.
        if (bookId == book.id) {
            videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, book.id);
            getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
        }
    }

    @Override
    protected void resetReadingState() {}

    @Override
    protected void refreshToolBar() {}

    @Override
    public void onBookDataLoaded(BookData book) {
        // The new book must be stored first because computeFinishAction, updateMediaState and the
        // playlist all read this field.
        this.book = book;

        // With this pay and charge combination the player hands over to the book detail screen,
        // but the method still goes on to refresh state, the playlist and the download manager.
        if (book.payType == 3 && book.chargeType == 1) {
            playFromBookStart();
        }

        computeFinishAction();

        updateMediaState();

        VideoPlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setBook(book);
        }

        refreshToolBar();

        DownloadManager.getInstance().updateCourse(course.id, course.companyId, mediaState.userId);
    }

    /**
     * Checks run in order: chargeType 2 always denies full access, then payType 3 grants it, then
     * payType 2 grants it only when a user config exists with memberType 2. The limit is
     * lessonCount with full access, otherwise trialLessonCount. Example: trialLessonCount 2 and
     * currentLessonNo 5 without full access gives limit 2, so the current lesson resets to 1.
     */
    private void updateMediaState() {
        if (book.chargeType == 2) {
            mediaState.fullAccess = false;
        }
        else if (book.payType == 3) {
            mediaState.fullAccess = true;
        }
        else if (book.payType == 2 && MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.memberType == 2) {
            mediaState.fullAccess = true;
        }
        else {
            mediaState.fullAccess = false;
        }

        if (mediaState.fullAccess) {
            mediaState.lessonLimit = course.lessonCount;
        } else {
            mediaState.lessonLimit = course.trialLessonCount;
        }

        // Fall back to the first lesson when the current one is outside the playable range
        if (course.currentLessonNo < 1 || course.currentLessonNo > mediaState.lessonLimit) {
            course.currentLessonNo = 1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read before pausing so the saved position is exact; a 0 from the view keeps the earlier
        // value instead of wiping a stored resume point.
        int pos = videoView.getCurrentPosition();
        if (pos != 0) {
            playPosition = pos;
            CourseActivityLauncher.savePosition(course, lessonIndex, playPosition);
        }

        if (playState == PLAY_STATE_PLAYING) {
            resumeOnFocus = true;
            pausePlayback();
            syncControlsState();
        }

        stopProgressUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Full-screen flags are applied again on every resume.
        ActivityUtil.setFullScreen(getWindow().getDecorView());

        // Restores the last position after a pause; polling restarts whether or not playback is
        // running.
        if (playPosition != 0) {
            videoView.seekTo(playPosition);
        }

        startProgressUpdates();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;

        // When the state is still playing, focus only restarts the view, and playState and polling
        // stay as they are.
        if (playState == PLAY_STATE_PLAYING && windowFocused) {
            videoView.start();
        }

        // The flag is cleared first so this resume runs once; startPlayback sets the playing state
        // and restarts polling.
        if (resumeOnFocus && windowFocused) {
            resumeOnFocus = false;

            startPlayback();
            syncControlsState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // restoreState must run before the other steps because it creates the handler and loads
        // course and book; computeFinishAction needs the book, and setupVideoView needs the views
        // from bindViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_video);

        registerDownloadReceiver();

        restoreState(savedInstanceState);

        setupControlFragment();

        attachPlaylistListener();

        computeFinishAction();

        bindViews();

        setupVideoView();

        // Title and subtitle setup wait 500 ms; onDestroy removes this post if the activity ends
        // before it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindLessonTitle(CourseActivityLauncher.getLesson(course, lessonIndex));
                prepareLessonSubtitles();
            }
        }, 500);
    }

    private void computeFinishAction() {
        // Also called from onBookDataLoaded, because fresh book data can change the pay and charge
        // types.
        finishAction = ScreenUtil.getFinishAction(book.payType, book.chargeType);
    }

    /**
     * After recreation the fragment manager restores the playlist fragment, but its listener must
     * be set again to point at this instance.
     */
    private void attachPlaylistListener() {
        VideoPlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setListener(this);
        }
    }

    /**
     * Shows the subtitle button for lessons with subtitles and loads the subtitles,
     * downloading the subtitle file first when it is not on disk yet.
     */
    final void prepareLessonSubtitles() {
        LessonData lessonData = CourseActivityLauncher.getLesson(course, lessonIndex);
        if (lessonData != null && lessonData.subtitleType == 1) {
            controlFragment.showSubtitleButton();
            if (subtitleEnabled) {
                // Cues already in memory only need a lookup for the current position.
                if (subtitleList != null && !subtitleList.isEmpty()) {
                    findCurrentSubtitle();
                } else {
                    try {
                        File file = FileUtil.getSubtitleFile(book.id, lessonData.subtitleFileName);
                        // A null file skips the download and goes to the load branch; only a
                        // non-null file that does not exist yet is downloaded.
                        if (file != null && !file.exists()) {
                            if (subtitleDownloadTask == null) {
                                subtitleDownloadTask = (DownloadTask) new DownloadTask(book.id, lessonData.subtitleFileName, this)
                                        .executeOnExecutor(MyApplication.instance.threadPool);
                                getTaskHolder().setDownloadTask(subtitleDownloadTask);
                            }
                        } else if (subtitleLoadTask == null) {
                            subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(book.id, lessonData.subtitleFileName, this)
                                    .executeOnExecutor(MyApplication.instance.threadPool);
                            getTaskHolder().setSubtitleLoadTask(subtitleLoadTask);
                        }
                    } catch (BookException e) {
                        // A lookup failure is only logged, and no subtitle task starts for this
                        // lesson.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            controlFragment.hideSubtitleButton();
        }
    }

    /**
     * This instance receives prepared, completion, gesture and size-change callbacks; the source
     * is set only when the lesson lookup succeeds.
     */
    private void setupVideoView() {
        videoView.setKeepScreenOn(true);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setGestureListener(this);
        videoView.setVideoSizeChangeListener(this);

        LessonData lessonData = CourseActivityLauncher.getLesson(course, lessonIndex);
        if (lessonData != null) {
            CourseActivityLauncher.setVideoSource(videoView, lessonData);
        }

        // The subtitle bar's visibility is applied after the same 500 ms delay as the startup post
        // in onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subtitleEnabled) {
                    showSubtitleView();
                }
                else {
                    hideSubtitleView();
                }
            }
        }, 500);

    }

    private void bindViews() {
        videoView = findViewById(R.id.vv_content_video);
        subtitleView = findViewById(R.id.tv_video_subtitle);
        subtitleLayout = findViewById(R.id.rl_video_subtitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Re-attaches this instance to tasks that kept running after onDestroy detached the
        // previous one.
        subtitleLoadTask = getTaskHolder().getSubtitleLoadTask();
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(this);
        }

        subtitleDownloadTask = getTaskHolder().getDownloadTask();
        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cue list is saved so a recreated activity does not have to reload subtitles from the
        // file.
        outState.putBoolean(KEY_TOOLBAR_SHOW, toolbarVisible);
        outState.putInt(KEY_CURRENT_POSITION, playPosition);
        outState.putInt(KEY_CURRENT_LESSON, lessonIndex);
        outState.putInt(KEY_PLAY_STATE, playState);
        outState.putSerializable(KEY_COURSE_DATA, course);
        outState.putSerializable(KEY_BOOK_DATA, book);
        outState.putSerializable(KEY_MEDIA_STATE_DATA, mediaState);
        outState.putSerializable(KEY_SUBTITLE_DATA, subtitleList);
        outState.putBoolean(KEY_RESTORE_PLAY_VIDEO, resumeOnFocus);
        outState.putInt(KEY_DURATION, duration);
    }

    /**
     * Runs on fresh and restored starts alike and also builds the handler, the two runnables and
     * the private pool, so it must come first in onCreate.
     */
    private void restoreState(Bundle savedInstanceState) {
        subtitleEnabled = AppMode.isSubtitleEnabled();

        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        buttonSize = getResources().getDimension(R.dimen.btn_video_ctrl_size);

        handler = new Handler();
        hideControlsTask = new ToolbarHideTask();
        progressUpdateTask = new ProgressUpdateTask();

        threadPool = Executors.newCachedThreadPool();

        if (savedInstanceState != null) {
            toolbarVisible = savedInstanceState.getBoolean(KEY_TOOLBAR_SHOW, true);
            playState = savedInstanceState.getInt(KEY_PLAY_STATE, PLAY_STATE_PAUSED);
            playPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            lessonIndex = savedInstanceState.getInt(KEY_CURRENT_LESSON, 0);
            course = (CourseData) savedInstanceState.getSerializable(KEY_COURSE_DATA);
            book = (BookData) savedInstanceState.getSerializable(KEY_BOOK_DATA);
            mediaState = (MediaState) savedInstanceState.getSerializable(KEY_MEDIA_STATE_DATA);
            subtitleList = (ArrayList<SubtitleItem>) savedInstanceState.getSerializable(KEY_SUBTITLE_DATA);
            resumeOnFocus = savedInstanceState.getBoolean(KEY_RESTORE_PLAY_VIDEO, false);
            // getInt with no default returns 0 when the key is missing, which leaves the duration
            // unknown until onPrepared.
            duration = savedInstanceState.getInt(KEY_DURATION);
        }
        else {
            toolbarVisible = true;
            // On a fresh instance playState is still its default 0 here, so a new launch starts in
            // the playing state.
            if (playState == 0) {
                playState = PLAY_STATE_PLAYING;
            } else {
                playState = PLAY_STATE_PAUSED;
            }

            course = (CourseData) getIntent().getSerializableExtra(KEY_COURSE_DATA);
            book = (BookData) getIntent().getSerializableExtra(KEY_BOOK_DATA);
            mediaState = (MediaState) getIntent().getSerializableExtra(KEY_MEDIA_STATE_DATA);
            subtitleList = null;

            // The index comes from the course's current lesson number and selects that lesson's
            // stored resume position.
            lessonIndex = CourseActivityLauncher.toLessonIndex(course.currentLessonNo);

            playPosition = course.lessons.get(lessonIndex).lastPosition;
        }
    }

    private void setupControlFragment() {
        // After recreation the existing fragment is reused; otherwise a new one is built and
        // added. The listener is set in both cases.
        controlFragment = CourseActivityLauncher.findVideoControlFragment(fragmentManager);
        FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager);

        if (controlFragment == null) {
            controlFragment = VideoControlFragment.newInstance(course);
            CourseActivityLauncher.addVideoControlFragment(transaction, controlFragment);
        }

        controlFragment.setListener(this);
    }

    /**
     * Hiding the controls also removes the playlist, so an auto-hide always closes an open
     * playlist.
     */
    private void hideToolbar() {
        if (controlFragment != null) {
            toolbarVisible = false;

            FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager);

            // commitAllowingStateLoss lets the delayed hide task commit even after instance state
            // has been saved, when a plain commit would throw.
            transaction.hide(controlFragment).commitAllowingStateLoss();

            animateSubtitleOffset(false);

        }

        VideoPlaylistFragment fragment = findPlaylistFragment();

        if (fragment != null) {
            FragmentTransactions.removeFragment(fragmentManager, fragment);
        }

    }

    private void showToolbar() {
        if (controlFragment != null) {
            toolbarVisible = true;

            FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager);
            transaction.show(controlFragment).commitAllowingStateLoss();

            animateSubtitleOffset(true);
        }
    }

    /**
     * Lifts the subtitle bar by one control button height when the toolbar appears, so the
     * controls do not cover it. The lift applies if the layout has not been measured yet (bottom
     * is 0) or sits closer to the screen bottom than buttonSize. Example: screen height 1920,
     * bottom 1850 and buttonSize 120 give a delta of 70, below 120, so it animates to -120.
     * subtitleLifted records the lift, so hiding the toolbar only animates back when a lift was
     * made.
     */
    private void animateSubtitleOffset(boolean isShow) {
        int bottom = subtitleLayout.getBottom();
        int screenBottom = ScreenMetricsUtil.getScreenHeight();

        int delta = screenBottom - bottom;

        if (isShow) {
            if (bottom == 0 || delta < buttonSize) {
                float y = subtitleLayout.getTranslationY();
                ObjectAnimator.ofFloat(subtitleLayout, "translationY", y, -buttonSize).setDuration(300).start();
                subtitleLifted = true;
            }
        }
        else {
            if (subtitleLifted) {
                restoreSubtitleOffset();
                subtitleLifted = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {
        // Only with an empty back stack does back leave the activity, so exitPlayback cleanup runs
        // only then; otherwise back just pops a fragment.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            exitPlayback();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Stops this course's downloads, cancels both subtitle tasks and removes them from the holder,
     * clears the book cache, then calls prepareExit.
     */
    private void exitPlayback() {
        if (course != null) {
            DownloadManager.getInstance().stopCourse(course.id);
        }

        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.cancel(true);
            clearSubtitleDownloadTask();
        }

        if (subtitleLoadTask != null) {
            subtitleLoadTask.cancel(true);
            clearSubtitleLoadTask();
        }

        BookCacheCleaner.clearCache(book.id);
        prepareExit();
    }

    private void clearSubtitleDownloadTask() {
        getTaskHolder().setDownloadTask(null);
        subtitleDownloadTask = null;
    }

    @Override
    public void onBackClick() {
        handleBackPress();
    }

    @Override
    public void onPlayPauseClick() {
        if (playState == PLAY_STATE_PLAYING) {
            pausePlayback();
        }
        else {
            startPlayback();
        }
        // Any play or pause click refreshes the button state and restarts the auto-hide timer.
        resetControlsTimer();
    }

    private void pausePlayback() {
        videoView.pause();

        playState = PLAY_STATE_PAUSED;
        stopProgressUpdates();
    }

    private void startPlayback() {
        videoView.start();

        // A position equal to the duration means the video stopped at its end, so playback
        // restarts from 0. Before preparation both values are 0, which also rewinds.
        if (playPosition == duration) {
            rewindToStart();
        }

        playState = PLAY_STATE_PLAYING;
        startProgressUpdates();
    }

    private void rewindToStart() {
        playPosition = 0;
        videoView.seekTo(0);
        // Also zeroes the control fragment's progress bar so it matches the seek.
        controlFragment.resetProgress();
    }

    private void resetControlsTimer() {
        syncControlsState();
        scheduleHideControls(false);
    }

    /**
     * Removing the pending hide first keeps at most one queued. While the playlist is open the
     * hide is scheduled only when force is true.
     */
    private void scheduleHideControls(boolean force) {
        handler.removeCallbacks(hideControlsTask);
        VideoPlaylistFragment fragment = findPlaylistFragment();
        if (force || fragment == null){
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    private void syncControlsState() {
        if (playState == PLAY_STATE_PLAYING) {
            controlFragment.showPlayingState();
        } else {
            controlFragment.showPausedState();
        }
    }

    /**
     * Held in a field so removeCallbacks can cancel this exact runnable.
     */
    class ToolbarHideTask implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * 点击字幕按钮
     */
    @Override
    public void onSubtitleClick() {

        // Turning subtitles on also starts loading them for the current lesson, while turning them
        // off only hides the bar and keeps the loaded cues.
        if (subtitleEnabled) {
            subtitleEnabled = false;
            controlFragment.showSubtitleOff();

            hideSubtitleView();
        }
        else {
            subtitleEnabled = true;
            controlFragment.showSubtitleOn();

            showSubtitleView();

            prepareLessonSubtitles();
        }

        AppMode.setSubtitleEnabled(subtitleEnabled);

        resetControlsTimer();
    }

    final void hideSubtitleView() {
        subtitleLayout.setVisibility(View.INVISIBLE);
    }

    final void showSubtitleView() {
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     *  play next lesson
     */
    @Override
    public void onNextClick() {
        advanceToNextLesson();
    }

    /**
     * At the last index, which is lessonCount - 1, finishAction 2 opens the book detail and 1
     * opens the purchase screen; any other value tries the next lesson as usual.
     */
    private void advanceToNextLesson() {
        // 最后一课
        if (lessonIndex == course.lessonCount - 1) {

            if (finishAction == 2) {
                playFromBookStart();
                return;
            }
            else if (finishAction == 1) {
                playFallback();
                return;
            }
        }

        LessonData lessonData = CourseActivityLauncher.getNextLesson(course, this.lessonIndex);

        // A missing next lesson, or one that checkLessonLocked reports locked against the current
        // limit, shows a toast and leaves playback paused.
        if (lessonData != null && !checkLessonLocked(book, lessonData.lessonNo, mediaState.lessonLimit)) {
            playLesson(lessonData);
        }
        else {
            ToastUtil.show(this, getString(R.string.sts_17004));
            pausePlayback();
            syncControlsState();
        }
    }

    /**
     * Order matters: lessonIndex must hold the new lesson before startPlayback and
     * prepareLessonSubtitles, because prepareLessonSubtitles looks the lesson up by that index.
     * Example: lessonNo 3 gives index 2. Old cues are cleared so the previous lesson's subtitles
     * never show, and position 0 is saved for the new lesson.
     */
    private void playLesson(LessonData lessonData) {
        CourseActivityLauncher.setVideoSource(videoView, lessonData);

        // The list is emptied in place, so findCurrentSubtitle finds no cue until new subtitles
        // load.
        clearSubtitleList();

        rewindToStart();

        bindLessonTitle(lessonData);

        resetControlsTimer();

        notifyLessonChanged(lessonData);

        lessonIndex = lessonData.lessonNo - 1;

        startPlayback();

        prepareLessonSubtitles();

        CourseActivityLauncher.savePosition(course, lessonIndex, playPosition);
    }

    private void clearSubtitleList() {
        if (subtitleList != null){
            subtitleList.clear();
        }
    }

    private void notifyLessonChanged(LessonData lessonData) {
        VideoPlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            // The playlist gets the index for the new lesson number so it can highlight it.
            fragment.setCurrentLesson(CourseActivityLauncher.toLessonIndex(lessonData.lessonNo));
        }
    }

    @Override
    public void onSeekStart() {
        // Stops auto-hide while the user drags; onSeekEnd schedules it again.
        removeHideCallbacks();
    }

    /**
     * Seekbar touch事件Up
     */
    @Override
    public void onSeekEnd() {
        scheduleHideControls(false);

        if (duration != 0) {
            // The same helper converts in either direction depending on argument order: here
            // seek-bar units become milliseconds, while onPrepared and ProgressUpdateTask go from
            // milliseconds to seek-bar units.
            playPosition = CourseActivityLauncher.convertProgress(seekProgress, seekBarMax, duration);
            videoView.seekTo(playPosition);
        }

        // Resumes only when it was playing before the drag; a seek that lands exactly on the
        // duration makes startPlayback rewind to 0.
        if (playState == PLAY_STATE_PLAYING) {
            startPlayback();
        }
    }

    /**
     * Seekbar progress变化
     * @param progress
     */
    @Override
    public void onSeekProgressChanged(int progress) {
        seekProgress = progress;
    }

    /**
     * Seekbar 手动停止
     * @param progress
     */
    @Override
    public void onProgressUpdated(int progress, boolean fromUser) {
        // Every progress callback recomputes the position from the bar and starts a new subtitle
        // lookup.
        playPosition = CourseActivityLauncher.convertProgress(progress, seekBarMax, duration);
        findCurrentSubtitle();
    }

    @Override
    public void onVolumeClick() {}

    @Override
    public void onSettingsClick() {}

    /**
     * 点击播放列表按钮
     */
    @Override
    public void onPlaylistClick() {
        VideoPlaylistFragment fragment = findPlaylistFragment();

        if (fragment == null) {

            // Opening the playlist stops auto-hide so the toolbar stays while the list is shown;
            // closing it forces a new hide timer.
            removeHideCallbacks();

            fragment = VideoPlaylistFragment.newInstance(course, book, lessonIndex);
            fragment.setListener(this);

            FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager);
            transaction.add(R.id.container_video_playlist, fragment, "frag_video_playlist").commitAllowingStateLoss();
        }
        else {
            FragmentTransactions.removeFragment(fragmentManager, fragment);

            scheduleHideControls(true);
        }
    }

    private VideoPlaylistFragment findPlaylistFragment() {
        return (VideoPlaylistFragment) fragmentManager.findFragmentByTag("frag_video_playlist");
    }

    @Override
    public void onPlayNextRequested() {
        // lessonIndex + 1 is the next lesson's index, and adding 1 again gives its lesson number,
        // since playLesson sets index = lessonNo - 1. This only pauses when that lesson is locked
        // and never starts playback.
        int nextLessonIndex = lessonIndex + 1;

        if (checkLessonLocked(book, nextLessonIndex + 1, mediaState.lessonLimit)) {
            pauseAndSync();
        }
    }

    /**
     * 短按屏幕事件
     */
    @Override
    public void onSingleTap() {
        toggleToolbarState();
        // The auto-hide timer is scheduled after every tap, whether the tap showed or hid the
        // toolbar.
        scheduleHideControls(false);
    }

    private boolean toggleToolbarState() {
        if (toolbarVisible)
            hideToolbar();
        else
            showToolbar();

        return toolbarVisible;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Order: pause, rewind to 0, save position 0 for the finished lesson, then advance, which
        // may start the next lesson or leave the screen.
        pausePlayback();
        syncControlsState();

        rewindToStart();

        CourseActivityLauncher.savePosition(course, lessonIndex, playPosition);

        advanceToNextLesson();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The duration is known only once the media is prepared, so the first progress bar value
        // is drawn here from the saved position.
        duration = videoView.getDuration();
        controlFragment.setProgress(CourseActivityLauncher.convertProgress(playPosition, duration, seekBarMax));

        // A saved position is resumed here only when the window has focus and the state is
        // playing.
        if (playPosition != 0) {
            if (windowFocused && playState == PLAY_STATE_PLAYING) {
                videoView.seekTo(playPosition);
                startPlayback();
            }
        }

        resetControlsTimer();
        showDuration();
        startProgressUpdates();
    }

    private void bindLessonTitle(LessonData lessonData) {
        if (lessonData != null) {
            controlFragment.setTitle(lessonData.title);
        }
    }

    private void showDuration() {
        controlFragment.setDuration(videoView.getDuration());
    }

    /**
     * Every 500 ms it pushes buffer and playback progress to the control fragment. A 0 position
     * from the view falls back to playPosition, so the bar does not jump to the start before a
     * pending seek takes effect.
     */
    class ProgressUpdateTask implements Runnable {
        @Override
        public void run() {
            int bufferProgress = videoView.getBufferPercentage() * 1000;

            controlFragment.setBufferProgress(bufferProgress);

            int position = videoView.getCurrentPosition();
            if (position == 0) {
                position = playPosition;
            }

            int progress;

            if (duration != 0) {
                progress = CourseActivityLauncher.convertProgress(position, duration, seekBarMax);
            }
            else {
                progress = 0;
            }

            controlFragment.setProgress(progress);

            // The task posts itself again while either value is below seekBarMax, so polling ends
            // on its own only when both reach the maximum; stopProgressUpdates cancels it
            // otherwise.
            if ((bufferProgress < seekBarMax) || progress < seekBarMax) {
                handler.postDelayed(this, 500);
            }
        }
    }

    private void startProgressUpdates() {
        // Removing first keeps repeated calls from running two polling chains at once.
        handler.removeCallbacks(progressUpdateTask);
        handler.postDelayed(progressUpdateTask, 500);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdateTask);
    }

    private void removeHideCallbacks() {
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * 视频播放列表点击播放课程
     * @param lessonData
     */
    @Override
    public void onLessonClick(LessonData lessonData) {
        playLesson(lessonData);
        // Called while the toolbar is visible, the toggle hides it, which also closes the
        // playlist.
        toggleToolbarState();
    }

    /**
     *  节目单点击重播
     */
    @Override
    public void onReplayClick() {
        playFromBookStart();
    }

    private void playFromBookStart() {
        // Playback is paused before the book detail screen opens; playFallback below follows the
        // same order for the purchase screen.
        prepareExit();
        pauseAndSync();
        openBookDetail(book.id, 1, book.companyId, book.companyIdentifier,
                book.identifier, book.name, book.cover, book.author, true);
    }

    @Override
    public void onAuditionClick() {
        playFallback();
    }

    private void playFallback() {
        prepareExit();
        pauseAndSync();
        openPurchase(true);
    }

    private void pauseAndSync() {
        pausePlayback();
        syncControlsState();
    }

    /**
     * 点击下载
     * @param lessonData
     */
    @Override
    public void onLessonDownloadClick(LessonData lessonData) {
        // Only lessons within the current lesson limit are queued; a click on a lesson past the
        // limit does nothing.
        if (lessonData.lessonNo <= mediaState.lessonLimit) {
            DownloadManager.getInstance().downloadLesson(course.id, course.companyId, 3, mediaState.userId, lessonData.lessonNo);
        }
    }

    /**
     *  点击取消
     * @param lessonData
     */
    @Override
    public void onLessonCancelClick(LessonData lessonData) {
        DownloadManager.getInstance().stopLesson(course.id, lessonData.lessonNo);
    }

    /**
     *  字幕下载失败
     * @param bookId
     * @param name
     */
    @Override
    public void onDownloadFailed(int bookId, String name) {
        // Clearing the task lets the next prepareLessonSubtitles call try the download again.
        clearSubtitleDownloadTask();
    }

    /**
     *  字幕下载完成
     * @param bookId
     * @param name
     */
    @Override
    public void onDownloadSuccess(int bookId, String name) {
        clearSubtitleDownloadTask();

        LessonData lessonData = CourseActivityLauncher.getLesson(course, lessonIndex);

        // Loads only if the current lesson still uses the downloaded file; a download for a lesson
        // the user has left just ends.
        if (lessonData != null && lessonData.subtitleType == 1 && lessonData.subtitleFileName.equals(name)) {
            subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(bookId, name, this)
                    .executeOnExecutor(MyApplication.instance.threadPool);
            getTaskHolder().setSubtitleLoadTask(subtitleLoadTask);
        }
    }

    @Override
    public void onSubtitlesLoaded(int bookId, String name, ArrayList<SubtitleItem> subtitleList) {
        clearSubtitleLoadTask();

        LessonData lessonData = CourseActivityLauncher.getLesson(course, lessonIndex);
        // Checks the book id and file name against the current lesson so a late result for another
        // lesson is dropped; an empty result is not stored, so the next prepare tries loading
        // again.
        if (lessonData != null && lessonData.subtitleType == 1 && bookId == book.id
                && lessonData.subtitleFileName.equals(name) && subtitleList != null && !subtitleList.isEmpty()) {
            this.subtitleList = subtitleList;
            findCurrentSubtitle();
        }
    }

    private void clearSubtitleLoadTask() {
        getTaskHolder().setSubtitleLoadTask(null);
        subtitleLoadTask = null;
    }

    /**
     * 上移底部pad上移
     */
    @Override
    public void onVideoSizeChanged() {
        // The subtitle bar is moved up by the video view's y offset. With the toolbar shown it
        // jumps there and then gets the extra lift; otherwise it animates from 0.
        float y = videoView.getY();

        if (toolbarVisible) {
            subtitleLayout.setTranslationY(-y);
            animateSubtitleOffset(true);
        }
        else {
            ObjectAnimator.ofFloat(subtitleLayout, "translationY", 0.0F, -y).setDuration(300).start();
        }
    }

    private void restoreSubtitleOffset() {
        // Animates back to the video-offset baseline set in onVideoSizeChanged, not to 0, so the
        // bar stays aligned with the video.
        float y = videoView.getY();
        float srcY = subtitleLayout.getTranslationY();
        ObjectAnimator.ofFloat(subtitleLayout, "translationY", srcY, -y).setDuration(300).start();
    }

    private void findCurrentSubtitle() {
        if (subtitleEnabled) {
            LessonData lessonData = CourseActivityLauncher.getLesson(course, lessonIndex);
            // Each call starts a new lookup task on the private pool with the current list and
            // position; the result arrives through onSubtitleFound.
            if (lessonData != null && lessonData.subtitleType != 0) {
                new SubtitleLoadTask(subtitleList, playPosition, this).executeOnExecutor(threadPool);
            }
        }
    }

    @Override
    public void onSubtitleFound(SubtitleItem item) {
        showSubtitleText(item);
    }

    private void showSubtitleText(SubtitleItem subtitleItem) {
        // A null item clears the text so a past cue does not stay on screen.
        if (subtitleItem != null) {
            subtitleView.setText(subtitleItem.text);
        }
        else {
            subtitleView.setText("");
        }
    }

    private void registerDownloadReceiver() {
        // Six download actions are routed to DownloadStatusReceiver, and onDestroy unregisters it.
        downloadReceiver = new DownloadStatusReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("lesson_download_ok");
        intentFilter.addAction("lesson_download_wait");
        intentFilter.addAction("lesson_download_error");

        ReceiverUtil.registerReceiver(downloadReceiver, intentFilter);
    }

    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNumber = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            // Broadcasts for other courses, or without course or lesson extras (the -1 defaults),
            // are ignored.
            if (courseId != -1 && course != null && courseId == course.id && lessonNumber != -1) {
                switch (action) {
                    case "lesson_download_start":
                        setLessonStatus(lessonNumber, 1);
                        break;
                    case "lesson_download_stop":
                        setLessonStatus(lessonNumber, 2);
                        break;
                    case "lesson_download_wait":
                        setLessonStatus(lessonNumber, 4);
                        break;
                    case "lesson_download_update_progress":
                        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                        applyLessonProgress(lessonNumber, progress);
                        break;
                    case "lesson_download_ok":
                        // Progress is set to 100 before the final status so the playlist refresh
                        // shows both.
                        applyLessonProgress(lessonNumber, 100);
                        setLessonStatus(lessonNumber, 3);
                        break;
                    case "lesson_download_error":
                        setLessonStatus(lessonNumber, 5);
                        break;
                }
            }
        }
    }

    private void setLessonStatus(int lessonNumber, int status) {
        VideoPlaylistFragment fragment = findPlaylistFragment();
        // The status is written first, and the playlist is refreshed only if it is open.
        int index = applyLessonStatus(lessonNumber, status);
        if (fragment != null) fragment.refreshLesson(index);
    }

    private int applyLessonStatus(int lessonNumber, int status) {
        int index = CourseActivityLauncher.toLessonIndex(lessonNumber);
        // An out-of-range index is skipped for the write but still returned to the caller.
        if (index >= 0 && index < getLessonCount())
        course.lessons.get(index).downloadStatus = status;
        return index;
    }

    private void applyLessonProgress(int lessonNumber, int progress) {
        int index = CourseActivityLauncher.toLessonIndex(lessonNumber);

        // A progress value below 100 forces status 1 even without a prior start broadcast, so the
        // lesson shows as in progress.
        if (index < getLessonCount() && (AccessUtils.hasFullAccess(book) || lessonNumber <= course.lessonCount)) {
            LessonData lessonData = course.lessons.get(index);
            lessonData.downloadProgress = progress;
            if (progress < 100 && lessonData.downloadStatus != 1) {
                lessonData.downloadStatus = 1;
            }
        }

        VideoPlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) fragment.refreshLesson(index);
    }

    private int getLessonCount() {
        // Returns 0 when there is no course, so the index checks in both apply methods fail.
        return course != null ? course.lessons.size() : 0;
    }

}
