/*
 * Runs the audio-lesson player screen. It starts and binds a background playback service, hands it
 * the shared course and media state, and turns the service's callbacks (lesson change, progress,
 * completion, errors) into updates of the seek bar, time labels, lesson page and playlist dialog.
 * Controls come from on-screen buttons and from broadcast intents sent by remote controls, while
 * download broadcasts rewrite per-lesson status in the course model. For subtitle type 1 lessons
 * it downloads or reads the subtitle file on a thread pool, keeps the parsed AudioFile, and looks
 * up the sentence for the current position. Background tasks are parked in a task holder so a
 * recreated activity can reattach to them.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.adapter.pager.LessonPagerAdapter;
import com.bravano.vvportal.callback.PlaybackCallback;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.helper.ImageLoader;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.ScreenUtil;
import com.bravano.vvportal.helper.ToastUtil;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.viewer.audio.AudioFetchTask;
import com.bravano.vvportal.viewer.audio.AudioFile;
import com.bravano.vvportal.viewer.audio.AudioLoadTask;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.fragment.AudioPlayerFragment;
import com.bravano.vvportal.viewer.fragment.LessonPageFragment;
import com.bravano.vvportal.viewer.fragment.PlaylistFragment;
import com.bravano.vvportal.viewer.video.VideoInfoLoadTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;

/**
 * The activity itself is passed as the listener to the service, the seek bar, the buttons, the
 * playlist fragment and every background task, so each callback below is entered from one of those
 * sources.
 */
public class ContentAudioActivity extends BaseViewerActivity implements ServiceConnection,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, DownloadTask.SubtitleDownloadListener,
        PlaybackCallback,
        AudioLoadTask.AudioLoadListener, AudioFetchTask.AudioFetchListener, LessonAudioPlayService.PlaybackListener {

    //全局参数
    private BookData bookData;
    /**
     * Handed to the playback service in onServiceConnected. Its fullAccess and lessonLimit fields
     * are rewritten by updatePlayMode.
     */
    private MediaState mediaState;
    /**
     * Result of ScreenUtil.getFinishAction. onPageSwitched treats 2 as the book-detail redirect
     * and 1 as the purchase redirect, and ignores other values.
     */
    private int displayMode;

    //音频参数
    public AudioFile audioFile;
    /**
     * currentLessonNo is 1-based, but lessons is indexed from 0, so lesson n lives at index n - 1
     * throughout this class.
     */
    public CourseData course;
    /**
     * Playback position last taken from the seek bar or from jumpTo. AudioLoadTask searches the
     * subtitle timeline for this position.
     */
    private int progressPosition;
    /**
     * Saved across recreation. onServiceConnected reads the old value to decide whether playback
     * must be started.
     */
    private boolean serviceBound;

    /**
     * True only while the pager holds the player page. Sentence lookups and their results are
     * skipped when it is false.
     */
    private boolean playerPageShown;

    //下载
    private DownloadTask downloadTask;
    /**
     * At most one fetch and one download run at a time. These fields are null when nothing is
     * running and are nulled again when a task reports back.
     */
    private AudioFetchTask audioFetchTask;

    //视图组件
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ImageView returnButton, shareButton, prevButton,
            nextButton, playButton, playlistButton, repeatButton;
    private SeekBar seekBar;
    private TextView titleView, curTimeView, durationView;

    /**
     * Shows the current repeat mode text. It slides down by hintOffset and slides back after a
     * delay.
     */
    private TextView hintView;
    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;
    private float hintOffset;
    /**
     * Main-thread handler for the delayed hint hide and for lesson page retries. onDestroy removes
     * all of its callbacks.
     */
    private Handler handler;
    private HintHider hintHider;
    /**
     * Two-state value persisted through AppMode. 2 selects the repeat-track icon and hint, and any
     * other value selects the default ones.
     */
    private int repeatMode;
    /**
     * Upper end of the seek bar. A progress fraction f becomes f * seekMax, and convertProgress
     * maps seek bar values back to milliseconds.
     */
    private int seekMax;
    /**
     * True while the user drags the thumb, so service progress updates do not move it under their
     * finger.
     */
    private boolean seeking;

    //播放组件
    private LessonAudioPlayService playService;

    //适配器
    private LessonPagerAdapter pagerAdapter;

    //广播接收器
    private LessonReceiver lessonReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order. restoreState must come first because every later
        // step reads bookData, course or the resource values it loads, and findViews must precede
        // anything that touches a view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_audio);

        //恢复状态
        restoreState(savedInstanceState);

        //启动服务
        startLessonService();
        // Starting the service before binding keeps it alive after onDestroy unbinds. Only
        // releaseAudioResources stops it.
        bindLessonService();

        // A playlist dialog can outlive a recreated activity under its tag. Reattaching routes its
        // clicks to this instance again.
        attachPlaylistListener();
        initDisplayMode();

        //查找组件
        findViews();
        bindListeners();

        //附加广播
        registerLessonReceiver();
        // Reads course.name and repeatMode, so it runs after restoreState, and it needs
        // pagerAdapter for loadCurrentAudio at the end.
        initViewPager();

        //创建提示动画
        createHintAnimators();

        //准备音频
        loadCurrentAudio();
    }

    private void initDisplayMode() {
        displayMode = ScreenUtil.getFinishAction(bookData.payType, bookData.chargeType);
    }

    private void attachPlaylistListener() {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.setListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Running tasks survive recreation in the task holder. Giving them this instance as listener
     * makes their results arrive here instead of at the destroyed activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        audioFetchTask = getTaskHolder().getAudioFetchTask();
        if (audioFetchTask != null) {
            audioFetchTask.setListener(this);
        }

        downloadTask = getTaskHolder().getDownloadTask();
        if (downloadTask != null) {
            downloadTask.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in restoreState.
        outState.putBoolean("KEY_BOUND_SERVICE", serviceBound);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", mediaState);
        outState.putSerializable("KEY_COURSE_DATA", course);
    }

    /**
     * Listens for three remote-control actions and six per-lesson download actions, which
     * LessonReceiver dispatches. The receiver is unregistered in onDestroy.
     */
    private void registerLessonReceiver() {
        lessonReceiver = new LessonReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lesson_remote_switch_play");
        intentFilter.addAction("lesson_remote_next_play");
        intentFilter.addAction("lesson_remote_prev_play");

        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("lesson_download_ok");
        intentFilter.addAction("lesson_download_wait");
        intentFilter.addAction("lesson_download_error");

        ReceiverUtil.registerReceiver(lessonReceiver, intentFilter);
    }

    private void startLessonService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        startService(intent);
    }

    private void stopLessonService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        stopService(intent);
    }

    private void bindLessonService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Guarded by serviceBound, so calling it twice or before connection does nothing. The service
     * listener is cleared first so callbacks stop reaching this activity once it is gone.
     */
    private void unbindLessonService() {
        if (serviceBound) {
            if (playService != null) {
                playService.setListener(null);
            }
            serviceBound = false;
            unbindService(this);
        }
    }

    /**
     * Casting the binder works because the service runs in this process and returns its own binder
     * type.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LessonAudioPlayService.LessonAudioBinder lessonAudioBinder = (LessonAudioPlayService.LessonAudioBinder) iBinder;
        playService = lessonAudioBinder.getService();
        playService.setData(course, mediaState);
        playService.setListener(this);

        // serviceBound is read before it is set. On a fresh launch it is false, so an idle service
        // starts the current lesson. After recreation the restored value is true, so playback
        // already in progress is left alone.
        if (!serviceBound && !playService.isPlaying()) {
            playService.play(course.currentLessonNo);
        }
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        serviceBound = false;
    }

    /**
     * Tasks keep running and stay in the task holder. Only their listeners are detached, so a new
     * instance can pick them up. Removing handler callbacks drops both the pending hint hide and
     * any LessonPageRetry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindLessonService();

        if (audioFetchTask != null) {
            audioFetchTask.setListener(null);
        }

        if (downloadTask != null) {
            downloadTask.setListener(null);
        }

        handler.removeCallbacksAndMessages(null);

        ReceiverUtil.unregisterReceiver(lessonReceiver);
    }

    /**
     * The load runs on the shared thread pool, and the task is stored in the task holder like the
     * other background tasks.
     */
    @Override
    protected void loadBookInfo() {
        videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, bookData.id);
        getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
    }

    /**
     * Broadcast updates for other books are ignored.
     */
    @Override
    protected void onBookUpdated(int bookId) {
        if (bookId == bookData.id) {
            videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, bookData.id);
            getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
        }
    }

    @Override
    protected void resetReadingState() {
        return;
    }

    @Override
    protected void refreshToolBar() {
        return;
    }

    @Override
    public void onBookDataLoaded(BookData bookData) {
        this.bookData = bookData;
        // Pay type 3 with charge type 1 opens the book instead. Display mode and trial limits are
        // recomputed from the new book data.
        if (bookData.payType == 3 && bookData.chargeType == 1) {
            playVideoMode();
        }
        // Display mode, access and lesson limit are recomputed in this order, because
        // updatePlayMode may reset currentLessonNo before the playlist is refreshed.
        initDisplayMode();
        updatePlayMode();
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.setBookData(bookData);
        }
        refreshPlaylist();
        // Asks the download manager to update this course's downloads for the current user now
        // that access may have changed.
        DownloadManager.getInstance().updateCourse(course.id, course.companyId, mediaState.userId);
    }

    private void updatePlayMode() {
        // Charge type 2 limits playback to the trial lessons. Otherwise pay type 3, or pay type 2
        // with user member type 2, gives full playback.
        if (bookData.chargeType == 2) {
            mediaState.fullAccess = false;
        } else if (bookData.payType == 3) {
            mediaState.fullAccess = true;
        } else if (bookData.payType == 2 &&
                MyApplication.instance.userConfig != null
                && MyApplication.instance.userConfig.memberType == 2) {
            mediaState.fullAccess = true;
        } else {
            mediaState.fullAccess = false;
        }

        // Example: charge type 2 with trialLessonCount 3 sets lessonLimit to 3. Pay type 3 with
        // lessonCount 12 sets it to 12.
        if (!mediaState.fullAccess) {
            mediaState.lessonLimit = course.trialLessonCount;
        } else {
            mediaState.lessonLimit = course.lessonCount;
        }

        // A lesson number of 0 or below, or one beyond the limit, falls back to lesson 1. For
        // example, lesson 5 with a trial limit of 3 becomes lesson 1.
        if (course.currentLessonNo < 1 || course.currentLessonNo > mediaState.lessonLimit) {
            course.currentLessonNo = 1;
        }
    }

    /**
     * Besides restoring saved state, this sets up the non-view state that later steps need: the
     * hint offset, the seek bar maximum, the handler and the repeat mode.
     */
    private void restoreState(Bundle savedInstanceState) {
        hintOffset = getResources().getDimension(R.dimen.tv_audio_hint);
        seekMax = getResources().getInteger(R.integer.seek_bar_max);
        handler = new Handler();
        hintHider = new HintHider();
        seeking = false;

        // The repeat mode comes from stored app settings, not from the bundle, so it survives
        // across launches.
        repeatMode = AppMode.getRepeatMode();
        if (savedInstanceState != null) {
            serviceBound = savedInstanceState.getBoolean("KEY_BOUND_SERVICE");
            bookData = (BookData) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            mediaState = (MediaState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            // When a service reference is held, its course is preferred over the saved copy so
            // both share one model.
            if (playService != null) {
                course = playService.getCourse();
            } else {
                course = (CourseData) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            }
        } else {
            // A fresh start reads the same three keys from the launching intent.
            bookData = (BookData) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            mediaState = (MediaState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
            course = (CourseData) getIntent().getSerializableExtra("KEY_COURSE_DATA");
        }

        // The position used for sentence lookup starts from the service position when one is
        // available, and from 0 otherwise.
        if (playService != null) {
            progressPosition = playService.getPosition();
        } else {
            progressPosition = 0;
        }
    }

    private void findViews() {
        titleView = (TextView) findViewById(R.id.tv_audio_title);
        curTimeView = (TextView) findViewById(R.id.tv_audio_cur_time);
        durationView = (TextView) findViewById(R.id.tv_audio_duration_time);
        hintView = (TextView) findViewById(R.id.tv_audio_hint);
        seekBar = (SeekBar) findViewById(R.id.sb_content_audio);
        shareButton = (ImageView) findViewById(R.id.btn_audio_share);
        nextButton = (ImageView) findViewById(R.id.btn_audio_next);
        prevButton = (ImageView) findViewById(R.id.btn_audio_pre);
        playButton = (ImageView) findViewById(R.id.btn_audio_play);
        playlistButton = (ImageView) findViewById(R.id.btn_audio_playlist);
        repeatButton = (ImageView) findViewById(R.id.btn_audio_repeat_switch);
        returnButton = (ImageView) findViewById(R.id.btn_audio_return);
        viewPager = (ViewPager) findViewById(R.id.vp_content_audio);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator_content_audio);
    }

    private void bindListeners() {
        seekBar.setOnSeekBarChangeListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
    }

    /**
     * Pager page 0 is the lesson page and page 1 is the player page (see getLessonPageFragment and
     * getPlayerFragment). The player page is added or removed later by loadCurrentAudio.
     */
    private void initViewPager() {
        pagerAdapter = new LessonPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        ScreenUtil.initShareButton(shareButton);
        updateRepeatIcon();
        // Passing null makes updateProgressView fall back to the current lesson.
        updateProgressView(null);
        ImageLoader.setText(titleView, course.name);
    }

    /**
     * Only lessons with subtitle type 1 get the player page and its indicator, and every other
     * lesson hides it. The adapter refresh at the end applies the show or hide.
     */
    private void loadCurrentAudio() {
        LessonData lessonData = getCurrentLesson();
        boolean isAudio = pagerAdapter != null && lessonData != null && lessonData.subtitleType == 1;
        if (isAudio) {
            // A cached audioFile belongs to one lesson. It is dropped, from the text page too, when
            // its md5 no longer matches the current lesson, so a stale timeline is never reused.
            if (audioFile != null && !audioFile.fileName.equals(lessonData.subtitleFileName)) {
                audioFile = null;
                AudioPlayerFragment playerFragment = getPlayerFragment();
                if (playerFragment != null) {
                    playerFragment.setAudioFile(null);
                    playerFragment.refresh();
                }
            }
            // With no parsed file: a subtitle file already on disk (or no path returned) is read
            // by AudioFetchTask, and otherwise DownloadTask fetches it first. Each task starts
            // only if none of its kind is running. Its result arrives in onAudioFetched or
            // onDownloadSuccess.
            if (audioFile == null) {
                try {
                    File file = FileUtil.getSubtitleFile(bookData.id, lessonData.subtitleFileName);
                    if (file == null || file.exists()) {
                        if (audioFetchTask == null) {
                            audioFetchTask = (AudioFetchTask) new AudioFetchTask(bookData.id, lessonData.subtitleFileName, this)
                                    .executeOnExecutor(MyApplication.instance.threadPool);
                            getTaskHolder().setAudioFetchTask(audioFetchTask);
                        }
                    } else {
                        if (downloadTask == null) {
                            downloadTask = (DownloadTask) new DownloadTask(bookData.id, lessonData.subtitleFileName, this)
                                    .executeOnExecutor(MyApplication.instance.threadPool);
                            getTaskHolder().setDownloadTask(downloadTask);
                        }
                    }
                } catch (BookException e) {
                    // A failure to resolve the path is only logged, and the player page is still
                    // shown, empty.
                    e.printStackTrace();
                }
            } else {
                // The cached file matches this lesson, so only the sentence for the current
                // position has to be found again.
                findCurrentSentence();
            }
            pageIndicator.setVisibility(View.VISIBLE);
            pagerAdapter.showPlayerPage();
            playerPageShown = true;
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
            pagerAdapter.hidePlayerPage();
            playerPageShown = false;
        }
        pagerAdapter.refresh();
    }

    /**
     * The timeline search runs off the main thread, and its result arrives in onSentenceFound. It
     * runs on every seek bar change, so many searches can be queued while the bar moves.
     */
    private void findCurrentSentence() {
        if (audioFile != null && playerPageShown) {
            new AudioLoadTask(audioFile.timeline, progressPosition, this).executeOnExecutor(MyApplication.instance.threadPool);
        }
    }

    /**
     * The player page may have been hidden since the search started, so the result is dropped in
     * that case.
     */
    @Override
    public void onSentenceFound(int index) {
        if (playerPageShown) {
            AudioPlayerFragment playerFragment = getPlayerFragment();
            if (playerFragment != null) {
                playerFragment.setCurrentIndex(index);
            }
        }
    }

    /**
     * Clearing the task lets a later loadCurrentAudio start a new download.
     */
    @Override
    public void onDownloadFailed(int bookId, String md5) {
        clearDownloadTask();
    }

    /**
     * The lesson may have changed during the download. The parse only starts if the current lesson
     * still uses this file.
     */
    @Override
    public void onDownloadSuccess(int bookId, String md5) {
        clearDownloadTask();
        LessonData lessonData = getCurrentLesson();
        if (lessonData != null && lessonData.subtitleType == 1 && lessonData.subtitleFileName.equals(md5)) {
            audioFetchTask = (AudioFetchTask) new AudioFetchTask(bookId, md5, this)
                    .executeOnExecutor(MyApplication.instance.threadPool);
            getTaskHolder().setAudioFetchTask(audioFetchTask);
        }
    }

    /**
     * The task is cleared before any check, so a discarded result still frees the slot for a new
     * fetch.
     */
    @Override
    public void onAudioFetched(int bookId, String md5, AudioFile audioFile) {
        clearAudioFetchTask();

        LessonData lessonData = getCurrentLesson();
        if (lessonData == null) {
            return;
        }
        // Results are discarded if the lesson changed, the book differs, the lesson no longer has
        // subtitle type 1, or parsing produced nothing.
        if (lessonData.subtitleType != 1 || bookId != bookData.id || !lessonData.subtitleFileName.equals(md5) || audioFile == null) {
            return;
        }
        this.audioFile = audioFile;

        AudioPlayerFragment audioPlayerFragment = getPlayerFragment();
        if (audioPlayerFragment != null) {
            audioPlayerFragment.setAudioFile(audioFile);
            audioPlayerFragment.refresh();
            findCurrentSentence();
        }
    }

    /**
     * Maps the 1-based current lesson number to an index, so lesson 1 is index 0. Callers treat a
     * null result as no current lesson.
     */
    private LessonData getCurrentLesson() {
        return CourseActivityLauncher.getLesson(course, course.currentLessonNo - 1);
    }

    private void clearAudioFetchTask() {
        getTaskHolder().setAudioFetchTask(null);
        audioFetchTask = null;
    }

    /**
     * Returns false when the lesson page fragment does not exist yet, and onLessonChanged then
     * schedules a retry.
     */
    public boolean showLessonPage(LessonData lessonData) {
        if (lessonData == null) {
            lessonData = getCurrentLesson();
        }

        boolean result;
        if (lessonData != null) {
            // currentLessonNo used as an index points at the following lesson. For example,
            // current lesson 2 gives index 2, which is lesson 3.
            LessonData next = CourseActivityLauncher.getLesson(course, course.currentLessonNo);
            String nextTitle = null;
            if (next != null) {
                nextTitle = next.title;
            }
            result = showLessonTitles(lessonData.title, nextTitle);
        } else {
            result = showLessonTitles(null, null);
        }
        return result;
    }

    /**
     * Resets the time labels, the seek bar and the playlist selection to a lesson's saved
     * position. Without a lesson, everything shows zero.
     */
    private void updateProgressView(LessonData lessonData) {
        if (lessonData == null) {
            lessonData = getCurrentLesson();
        }

        if (lessonData != null) {
            CourseActivityLauncher.setTimeText(durationView, lessonData.duration);
            CourseActivityLauncher.setTimeText(curTimeView, lessonData.lastPosition);
            selectInPlaylist(lessonData);
            // Float division keeps the fraction. For example, lastPosition 30000 of duration
            // 120000 with seekMax 1000 gives progress 250.
            seekBar.setProgress((int) ((float) lessonData.lastPosition / lessonData.duration * seekMax));
        } else {
            CourseActivityLauncher.setTimeText(durationView, 0);
            CourseActivityLauncher.setTimeText(curTimeView, 0);
            seekBar.setProgress(0);
        }
        // Clears any download progress shown for the previous lesson.
        seekBar.setSecondaryProgress(0);
    }

    /**
     * When no next title is given, the hint uses the same end-of-course string that
     * onLessonCompleted toasts on the last lesson.
     */
    private boolean showLessonTitles(String title, String nextTitle) {
        boolean result = false;
        LessonPageFragment lessonPageFragment = getLessonPageFragment();
        if (lessonPageFragment != null) {
            if (nextTitle != null) {
                lessonPageFragment.setNextHint(getString(R.string.sts_17008, nextTitle));
            } else {
                lessonPageFragment.setNextHint(getString(R.string.sts_17005));
            }

            result = lessonPageFragment.showLesson(title);
        }
        return result;
    }

    private LessonPageFragment getLessonPageFragment() {
        return (LessonPageFragment) pagerAdapter.getFragment(viewPager, 0);
    }

    private AudioPlayerFragment getPlayerFragment() {
        return (AudioPlayerFragment) pagerAdapter.getFragment(viewPager, 1);
    }

    /**
     * Posted 3000 ms after showHint and removed whenever the hint is shown again.
     */
    private class HintHider implements Runnable {
        @Override
        public void run() {
            hideAnimator.start();
        }
    }

    private void selectInPlaylist(LessonData lessonData) {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            int lessonIndex = CourseActivityLauncher.toLessonIndex(lessonData.lessonNo);
            playlistFragment.setSelection(lessonIndex);
        }
    }

    /**
     * lessonIndex is 0-based, so it is compared with currentLessonNo - 1, and reports for other
     * lessons or during a drag are ignored. Fractions above 1 are clamped. For example, 0.5 with
     * seekMax 1000 sets progress 500.
     */
    public void updateSeekProgress(int lessonIndex, float fraction) {
        if (!seeking && course.currentLessonNo - 1 == lessonIndex) {
            if (fraction > 1) {
                fraction = 1;
            }
            seekBar.setProgress((int) (seekMax * fraction));
        }
    }

    /**
     * fromUser is not checked, so programmatic moves from updateSeekProgress also update the time
     * label and re-run the sentence search.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LessonData lessonData = getCurrentLesson();
        if (lessonData != null) {
            progressPosition = CourseActivityLauncher.convertProgress(progress, seekMax, lessonData.duration);
            CourseActivityLauncher.setTimeText(curTimeView, progressPosition);
            findCurrentSentence();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    /**
     * The service is only told to seek when the drag ends, using the final thumb value converted
     * to milliseconds.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        LessonData lessonData = getCurrentLesson();
        if (lessonData != null) {
            int position = CourseActivityLauncher.convertProgress(this.seekBar.getProgress(), seekMax, lessonData.duration);
            playService.seekTo(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_audio_play:
                togglePlayPause();
                break;

            case R.id.btn_audio_pre:
                playPrevious();
                break;

            case R.id.btn_audio_next:
                playNext();
                break;

            case R.id.btn_audio_repeat_switch:
                toggleRepeatMode();
                break;

            case R.id.btn_audio_playlist:
                togglePlaylist();
                break;

            case R.id.btn_audio_return:
                exitAudio();
                break;

            case R.id.btn_audio_share:
                shareLesson();
                break;
        }
    }

    /**
     * The dialog is found by tag, so one button both opens it at the current lesson index and
     * closes it. Dismissing with state loss allowed avoids an exception if state was already
     * saved.
     */
    private void togglePlaylist() {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment == null) {
            playlistFragment = PlaylistFragment.newInstance(course, bookData, course.currentLessonNo - 1);
            playlistFragment.setListener(this);
            playlistFragment.show(fragmentManager, "frag_audio_playlist");
        } else {
            playlistFragment.dismissAllowingStateLoss();
        }
    }

    private PlaylistFragment findPlaylistFragment() {
        return (PlaylistFragment) fragmentManager
                .findFragmentByTag("frag_audio_playlist");
    }

    /**
     * The icon and hint text change before the hint animates in, so the hint shows the new mode.
     */
    private void toggleRepeatMode() {
        if (repeatMode == 2) {
            repeatMode = 1;
        } else {
            repeatMode = 2;
        }
        AppMode.saveRepeatMode(repeatMode);
        updateRepeatIcon();
        showHint();
    }

    /**
     * Running animators and any pending hide are cancelled, so repeated taps restart the slide-in
     * and push the hide back to 3000 ms after the last tap.
     */
    private void showHint() {
        if (showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        handler.removeCallbacks(hintHider);
        showAnimator.start();
        handler.postDelayed(hintHider, 3000L);
    }

    private void createHintAnimators() {
        // Both animators move the same view between translationY 0 and hintOffset over 300 ms, in
        // opposite directions.
        showAnimator = ObjectAnimator.ofFloat(this.hintView, "translationY", 0, hintOffset);
        showAnimator.setDuration(300L);
        hideAnimator = ObjectAnimator.ofFloat(this.hintView, "translationY", hintOffset, 0);
        hideAnimator.setDuration(300L);
    }

    private void updateRepeatIcon() {
        if (repeatMode == 2) {
            repeatButton.setImageResource(R.mipmap.btn_audio_repeat_track);
            hintView.setText(R.string.sts_17006);
        } else {
            repeatButton.setImageResource(R.mipmap.btn_audio_repeat_default);
            hintView.setText(R.string.sts_17007);
        }
    }

    /**
     * Playback is stopped only when the base-class lock check returns true.
     */
    private void shareLesson() {
        if (checkLessonLocked(bookData, course.currentLessonNo, mediaState.lessonLimit)) {
            playService.stop();
        }
    }

    /**
     * The icon is set from the state read before toggling. Playing becomes paused and shows the
     * play icon, while paused becomes playing and shows the pause icon.
     */
    private void togglePlayPause() {
        boolean isPlaying = playService.isPlaying();
        if (isPlaying) {
            playService.pause();
        } else {
            playService.play(course.currentLessonNo);
        }

        updatePlayIcon(isPlaying);
    }

    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.mipmap.btn_audio_play);
        } else {
            playButton.setImageResource(R.mipmap.btn_audio_pause);
        }
    }

    private void playPrevious() {
        playService.playPrevious();
    }

    private void playNext() {
        playService.playNext();
    }

    /**
     * position is a lesson number. Only numbers beyond trialLessonCount redirect. For example,
     * with 3 trial lessons, lesson 4 redirects according to displayMode, and lesson 3 does
     * nothing.
     */
    private void onPageSwitched(int position) {
        if (position > course.trialLessonCount) {
            if (displayMode == 2) {
                playVideoMode();
            } else if (displayMode == 1) {
                playAudioMode();
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitAudio();
    }

    /**
     * With an empty back stack the back press leaves the screen and all audio resources are
     * released. Otherwise it only pops a fragment and playback goes on.
     */
    private void exitAudio() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            releaseAudioResources();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops course downloads, cancels both tasks with interruption, clears the book and app
     * caches, then pauses and stops the service that was started in onCreate.
     */
    private void releaseAudioResources() {
        if (course != null) {
            DownloadManager.getInstance().stopCourse(course.id);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            clearDownloadTask();
        }
        if (audioFetchTask != null) {
            audioFetchTask.cancel(true);
            clearAudioFetchTask();
        }
        BookCacheCleaner.clearCache(bookData.id);
        playService.pause();
        stopLessonService();
        BookCacheCleaner.getInstance().clearCache(getCacheDir().getAbsolutePath());
        prepareExit();
    }

    private void clearDownloadTask() {
        getTaskHolder().setDownloadTask(null);
        downloadTask = null;
    }

    /**
     * A tap on the lesson already playing is ignored. Any other tap first goes through the trial
     * check in onPageSwitched.
     */
    @Override
    public void onLessonClick(LessonData lessonData) {
        if (!playService.isPlaying() || lessonData.lessonNo != course.currentLessonNo) {
            onPageSwitched(lessonData.lessonNo);
            playService.playLesson(lessonData.lessonNo);
        }
    }

    @Override
    public void onReplayClick() {
        playVideoMode();
    }

    /**
     * Stops playback and prepares to exit before opening the book detail screen for this book.
     */
    private void playVideoMode() {
        playService.stop();
        prepareExit();

        openBookDetail(bookData.id, 1,
                bookData.companyId, bookData.companyIdentifier,
                bookData.identifier, bookData.name,
                bookData.cover, bookData.author,
                false);
    }

    /**
     * Stops playback and prepares to exit before opening the purchase screen.
     */
    private void playAudioMode() {
        playService.stop();
        prepareExit();
        openPurchase(false);
    }

    @Override
    public void onLessonDownloadClick(LessonData lessonData) {
        // Lessons past the access limit from updatePlayMode are not queued for download.
        if (lessonData.lessonNo <= mediaState.lessonLimit) {
            DownloadManager.getInstance().downloadLesson(course.id, course.companyId, 2, mediaState.userId, lessonData.lessonNo);
        }
    }

    @Override
    public void onLessonCancelClick(LessonData lessonData) {
        DownloadManager.getInstance().stopLesson(course.id, lessonData.lessonNo);
    }

    @Override
    public void onAuditionClick() {
        playAudioMode();
    }

    /**
     * Does nothing until the service has connected.
     */
    public void jumpTo(int position) {
        if (playService != null) {
            progressPosition = position;
            playService.jumpTo(position);
        }
    }

    @Override
    public void onLessonProgress(int lessonIndex, float fraction) {
        updateSeekProgress(lessonIndex, fraction);
    }

    /**
     * The service reports a 1-based lesson number, which becomes the current lesson before the
     * views are refreshed.
     */
    @Override
    public void onLessonChanged(int lessonNo) {
        course.currentLessonNo = lessonNo;
        LessonData lessonData = getCurrentLesson();
        updateProgressView(lessonData);
        // The lesson page fragment may not exist yet right after a page change, so a retry is
        // posted 1000 ms later.
        if (!showLessonPage(lessonData)) {
            handler.postDelayed(new LessonPageRetry(this, lessonData), 1000);
        }

        // Status 3 is what LessonReceiver sets on a finished download, so subtitle loading starts
        // only for fully downloaded lessons.
        if (lessonData != null && lessonData.downloadStatus == 3) {
            loadCurrentAudio();
        }
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        updatePlayIcon(!isPlaying);
    }

    @Override
    public void onPlayProgress(int lessonNo, int position) {
        //记录播放进度
        LessonData lessonData = getCurrentLesson();
        if (lessonData != null) {
            // The position is stored under the 0-based index of the current lesson.
            CourseActivityLauncher.savePosition(course, lessonData.lessonNo - 1, lessonData.lastPosition);
        }
    }

    @Override
    public void onLessonCompleted() {
        // Passing the next lesson number means finishing the last trial lesson triggers the same
        // redirect as selecting the lesson after it.
        onPageSwitched(course.currentLessonNo + 1);
        if (course.currentLessonNo == course.lessonCount) {
            ToastUtil.show(this, getString(R.string.sts_17005));
        }
    }

    @Override
    public void onLessonPrepared() {
        loadCurrentAudio();
    }

    @Override
    public void onPlayError() {
        ToastUtil.show(this, getString(R.string.sts_17003));
    }

    /**
     * Remote-control actions are handled first. Download actions are applied only when both extras
     * are present (they default to -1) and the course id matches the open course.
     */
    class LessonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            switch (action) {
                case "lesson_remote_switch_play":
                    togglePlayPause();
                    break;

                case "lesson_remote_next_play":
                    playNext();
                    break;

                case "lesson_remote_prev_play":
                    playPrevious();
                    break;
            }

            if (courseId != -1 && course != null && courseId == course.id && lessonNo != -1) {

                // Each action is first mapped to a state 0 to 5, and the second switch maps that
                // state to a lesson download status: start 1, stop 2, error 5, ok 3, wait 4. A
                // progress update changes only the percentage. Any other action keeps -1 and
                // matches no case.
                int state = -1;
                switch (action) {
                    case "lesson_download_start":
                        state = 0;
                        break;

                    case "lesson_download_stop":
                        state = 1;
                        break;

                    case "lesson_download_error":
                        state = 2;
                        break;

                    case "lesson_download_update_progress":
                        state = 3;
                        break;

                    case "lesson_download_ok":
                        state = 4;
                        break;

                    case "lesson_download_wait":
                        state = 5;
                        break;
                }

                switch (state) {
                    case 0:
                        updateLessonStatus(lessonNo, 1);
                        break;

                    case 1:
                        updateLessonStatus(lessonNo, 2);
                        break;

                    case 2:
                        updateLessonStatus(lessonNo, 5);
                        break;

                    case 3:
                        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                        updateDownloadProgress(lessonNo, progress);
                        break;

                    case 4:
                        // A finished download is shown as 100 percent before its status becomes 3.
                        updateDownloadProgress(lessonNo, 100);
                        updateLessonStatus(lessonNo, 3);
                        break;

                    case 5:
                        updateLessonStatus(lessonNo, 4);
                        break;
                }
            }
        }
    }

    /**
     * Updates download progress for one lesson. The bar's secondary progress moves only for the
     * current lesson.
     */
    private void updateDownloadProgress(int lessonNo, int progress) {
        if (lessonNo == course.currentLessonNo) {
            // The percentage is multiplied by 1000, so 50 percent becomes a secondary progress of
            // 50000.
            seekBar.setSecondaryProgress(progress * 1000);
        }

        int lessonIndex = CourseActivityLauncher.toLessonIndex(lessonNo);
        if (lessonIndex < getLessonCount()) {
            // The stored progress changes only for lessons the user may access: all lessons with
            // full access, otherwise those within the trial count. Any value below 100 also forces
            // status 1.
            if (AccessUtils.hasFullAccess(bookData) || lessonNo <= course.trialLessonCount) {
                LessonData lessonData = course.lessons.get(lessonIndex);
                lessonData.downloadProgress = progress;
                if (progress < 100 && lessonData.downloadStatus != 1) {
                    lessonData.downloadStatus = 1;
                }
            }
        }

        // The playlist row is refreshed even when the record was not changed.
        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.notifyItemChanged(lessonIndex);
        }
    }

    private void updateLessonStatus(int lessonNo, int status) {
        int lessonIndex = setLessonStatus(lessonNo, status);

        PlaylistFragment playlistFragment = findPlaylistFragment();
        if (playlistFragment != null) {
            playlistFragment.notifyItemChanged(lessonIndex);
        }
    }

    /**
     * Writes the status only for an index within the lesson list, but returns the index in every
     * case, so callers notify the playlist even for an out-of-range lesson.
     */
    private int setLessonStatus(int lessonNo, int status) {
        int lessonIndex = CourseActivityLauncher.toLessonIndex(lessonNo);
        if (lessonIndex >= 0 && lessonIndex < getLessonCount()) {
            course.lessons.get(lessonIndex).downloadStatus = status;
        }

        return lessonIndex;
    }

    /**
     * Returns 0 when no course is loaded, so range checks against it reject every index.
     */
    public int getLessonCount() {
        return course != null ? course.lessons.size() : 0;
    }
}
