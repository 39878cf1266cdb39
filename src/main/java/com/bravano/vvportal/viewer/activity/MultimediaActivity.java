/*
 * Plays a course's lessons through a bound MultimediaService and keeps this screen in step with
 * it. onCreate restores course, book and mediaState, builds the views and fragments with most
 * controls disabled, then starts and binds the service. onServiceConnected hands the course to the
 * service, and the service's callbacks then drive the seek bar, the time texts, a VideoFragment
 * that is shown only for type 3 lessons, and a pager whose page 1 is a SubtitleFragment for
 * transcripts. Subtitle files are downloaded and parsed by background tasks whose references are
 * mirrored in the task holder, so a recreated activity can reattach to them. Download broadcasts
 * rewrite per-lesson download fields in course.lessons and refresh the playlist and video overlay.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.adapter.pager.CoursePagerAdapter;
import com.bravano.vvportal.callback.PlaybackCallback;
import com.bravano.vvportal.callback.PlayerCallback;
import com.bravano.vvportal.customview.ScrollableViewPager;
import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.fragment.dialog.AlertFragment;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.ImageLoader;
import com.bravano.vvportal.helper.ScreenUtil;
import com.bravano.vvportal.helper.ToastUtil;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.network.StringUtil;
import com.bravano.vvportal.image.BlurUtil;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.CacheKeyUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.audio.AudioFetchTask;
import com.bravano.vvportal.viewer.audio.AudioFile;
import com.bravano.vvportal.viewer.audio.AudioLoadTask;
import com.bravano.vvportal.viewer.callback.BackgroundCallback;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.fragment.PlaylistFragment;
import com.bravano.vvportal.viewer.fragment.SubtitleFragment;
import com.bravano.vvportal.viewer.fragment.VideoFragment;
import com.bravano.vvportal.viewer.multimedia.LessonUtil;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask;
import com.bravano.vvportal.viewer.video.SubtitleFileLoadTask;
import com.bravano.vvportal.viewer.video.VideoInfoLoadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the listener for the service, the subtitle, audio and download tasks, the video and
 * playlist fragments and its own widgets, so onDestroy must detach it from the objects that can
 * outlive it.
 */
public class MultimediaActivity extends BaseViewerActivity implements ServiceConnection,
        ViewPager.OnPageChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        DownloadTask.SubtitleDownloadListener, PlayerCallback, PlaybackCallback,
        AudioLoadTask.AudioLoadListener, AudioFetchTask.AudioFetchListener, VideoFragment.VideoCallback, MultimediaService.PlaybackListener, SubtitleLoadTask.SubtitleLoadListener, SubtitleFileLoadTask.SubtitleTaskListener {

    /**
     * Comes from the saved state or the launching intent; currentLessonNo and each lesson's
     * download fields are rewritten in place here.
     */
    public CourseData course;
    /**
     * Replaced by onBookDataLoaded; its payType and chargeType decide playMode and, through
     * updateMediaState, the lesson limit.
     */
    private BookData book;

    /**
     * Pager page currently selected; saved across recreation, and hidePagerView forces it back to
     * 0.
     */
    private int curPage;
    /**
     * Result of ScreenUtil.getFinishAction; only the values 1 and 2 are acted on, both in
     * handleLessonBlocked and in the download sync of onBookDataLoaded.
     */
    private int playMode;
    /**
     * Read from AppMode at start; toggleRepeatMode alternates it between 2 and 1 and stores it
     * back.
     */
    private int repeatMode;
    /**
     * Last progress the user dragged to; onStopTrackingTouch turns it into the actual seek.
     */
    private int seekTouchProgress;
    /**
     * Maximum of the seek bar, from resources; every conversion between positions and bar progress
     * scales against it.
     */
    private int seekMax;

    /**
     * True once a show transaction for the VideoFragment has been committed, so it is not shown
     * again; saved across recreation.
     */
    private boolean videoShown;
    /**
     * Set by refreshSubtitleLesson; gates sentence lookup, sentence highlighting and whether
     * showPagerView restores the indicator.
     */
    private boolean pagerShown;
    /**
     * True in landscape; selects the taller footer and is passed to the service as preview mode.
     */
    public boolean zoomIn;
    /**
     * Set when onPause paused a playing video; consumed by onResume, or by bindServiceState if the
     * service connects later.
     */
    private boolean resumePlayVideo;
    /**
     * True while the user's finger is on the seek bar, so onProgress does not move the bar under
     * it.
     */
    private boolean seekTracking;
    /**
     * Mirrors onPause and onResume and is handed to the service as trial mode on binding.
     */
    private boolean activityPaused;
    /**
     * Offset that places the repeat hint out of view; the two hint animators move between it and
     * 0.
     */
    private float hintTranslationY;
    /**
     * Set only through setBackgroundCallback; every use checks it for null first.
     */
    BackgroundCallback backgroundCallback;

    /**
     * Taken from the configuration, and updated by the orientation sensor handlers.
     */
    public boolean portrait;

    public float footerBarHeight;

    /**
     * Posted by flashRepeatHint after 3 seconds; a single instance lets removeCallbacks cancel the
     * pending hide.
     */
    private HideRepeatHintRunnable hideRepeatHintRunnable;
    /**
     * Created in initViews; onDestroy removes all of its pending posts.
     */
    private Handler handler;

    private ObjectAnimator showRepeatHintAnim;
    private ObjectAnimator hideRepeatHintAnim;

    private TextView curTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView repeatHintView;

    private ImageView playButton;
    private ImageView repeatButton;
    private ImageView blurView;

    private View backButton;
    private View prevButton;
    private View nextButton;
    private View playListButton;

    private ScrollableViewPager viewPager;
    private MultimediaCircleIndicator indicator;
    private SeekBar seekBar;

    /**
     * Registered in onCreate and unregistered in onDestroy through ReceiverUtil.
     */
    private DownloadProgressReceiver downloadReceiver;

    /**
     * Supplies the pager pages; getSubtitleFragment reads page 1 from it.
     */
    private CoursePagerAdapter pagerAdapter;
    private OrientationEventListener orientationListener;

    /**
     * Each task field is kept equal to the matching slot in the task holder by the clear methods
     * and the task start sites.
     */
    private AudioFetchTask audioFetchTask;
    private SubtitleFileLoadTask subtitleLoadTask;
    private DownloadTask downloadTask;

    /**
     * Parsed transcript for the current non-video lesson; loadSubtitleLesson keeps it only while
     * its fileName matches the lesson's subtitle file.
     */
    public AudioFile subtitleData;
    /**
     * Parsed subtitles for the current video lesson; saved across recreation and searched by
     * SubtitleLoadTask.
     */
    private ArrayList<SubtitleItem> subtitleList;

    /**
     * When set, the sensor handlers ignore rotation until the device reaches the orientation in
     * zoomClickOrientation (1 for landscape, 2 for portrait), then clear it.
     */
    public boolean zoomClicked;
    public int zoomClickOrientation;

    /**
     * Null until onServiceConnected; nearly every method checks it before use.
     */
    public MultimediaService service;

    private MediaState mediaState;

    /**
     * Writes a raw position straight to the service and does nothing until it binds.
     * setServiceProgress instead takes seek bar progress.
     */
    public void setServicePosition(int position) {
        // Positions written before binding are dropped, not queued.
        if (service != null) {
            service.setPosition(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSystemUi();
        // Only a video that onPause stopped is resumed; the flag is cleared so a later resume does
        // not restart it.
        if (isVideoMode()) {
            if (resumePlayVideo && service != null) {
                service.resumeAtPosition();
                resumePlayVideo = false;
            }
        }

        // Trial mode follows visibility: off while the screen is in front, on after onPause.
        activityPaused = false;
        if (service != null) {
            service.setTrialMode(false);
        }
    }

    /**
     * Landscape hides the system bars, portrait shows them; called on resume and after every
     * configuration change.
     */
    private void updateSystemUi() {
        if (!portrait) {
            ActivityUtil.setFullScreen(getWindow().getDecorView());
        } else {
            //竖屏
            ActivityUtil.showSystemUi(getWindow().getDecorView());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only video playback is paused on leaving the screen; other lessons keep playing in the
        // service.
        if (isVideoMode()) {
            if (service != null && service.isPlaying()) {
                service.pausePlayback();
                resumePlayVideo = true;
            }
        }

        // The service is told the screen is hidden even when nothing was playing.
        activityPaused = true;
        if (service != null) {
            service.setTrialMode(true);
        }
    }

    @Override
    protected void loadBookInfo() {
        // Runs on the shared app thread pool and is registered in the task holder like the other
        // tasks.
        videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, book.id);
        getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
    }

    @Override
    protected void onBookUpdated(int bookId) {
        // Updates for other books are ignored; for this book the info is fetched again.
        if (bookId == book.id) {
            videoInfoTask = new VideoInfoLoadTask(this).executeOnExecutor(MyApplication.instance.threadPool, book.id);
            getTaskHolder().setVideoInfoLoadTask(videoInfoTask);
        }
    }

    @Override
    protected void resetReadingState() {}

    @Override
    protected void refreshToolBar() {}

    /**
     * Order matters here. The book must be replaced before computePlayMode and updateMediaState
     * read it, and playMode must be computed before the download sync at the end. The course's
     * download state is synced only when playMode is neither 1 nor 2.
     */
    @Override
    public void onBookDataLoaded(BookData bookNew) {
        this.book = bookNew;
        // payType 3 with chargeType 1 hands over to the book viewer; the rest of the method still
        // runs.
        if (bookNew.payType == 3 && bookNew.chargeType == 1) {
            startVideoPlayback();
        }

        computePlayMode();

        updateMediaState();

        // The open playlist receives the new book so its entries reflect the new pay fields.
        PlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setBookData(bookNew);
        }

        // Runs after updateMediaState, so the playlist sees the new lesson limit and current
        // lesson.
        refreshPlaylist();

        if (playMode != 2 && playMode != 1) {
            DownloadManager.getInstance().updateCourse(course.id, course.companyId, mediaState.userId);
        }
    }

    public void clearSubtitles() {
        if (subtitleList != null) {
            subtitleList.clear();
        }

        VideoFragment frag = findVideoFragment();
        if (frag != null) {
            frag.showSubtitle(null);
        }
    }

    private void resetSubtitle() {
        subtitleData = null;
        SubtitleFragment fragment = getSubtitleFragment();
        if (fragment != null) {
            fragment.clear();
        }
    }

    /**
     * Decides fullAccess and the highest playable lesson number. chargeType 2 overrides every other
     * rule. Otherwise payType 3, or payType 2 with a user config of type 2, grants full access.
     */
    private void updateMediaState() {
        // For example, chargeType 2 with payType 3 still yields no full access, because this test
        // comes first.
        if (book.chargeType == 2) {
            mediaState.fullAccess = false;
        } else if (book.payType == 3) {
            mediaState.fullAccess = true;
        } else if (book.payType == 2 && MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.memberType == 2) {
            mediaState.fullAccess = true;
        } else {
            mediaState.fullAccess = false;
        }

        if (mediaState.fullAccess) {
            mediaState.lessonLimit = course.lessonCount;
        } else {
            mediaState.lessonLimit = course.trialLessonCount;
        }

        // A lesson outside 1..lessonLimit restarts at lesson 1. For example, trialLessonCount 3 with
        // currentLessonNo 5 gives 1. With a limit of 0 the lesson is still set to 1.
        if (course.currentLessonNo < 1 || course.currentLessonNo > mediaState.lessonLimit) {
            course.currentLessonNo = 1;
        }
    }

    /**
     * Detaches the listeners first so the service, which outlives the activity, no longer calls
     * into it. removeCallbacksAndMessages(null) drops any pending lesson refresh, repeat hint hide or
     * video-controls post.
     */
    @Override
    protected void onDestroy() {
        // Listeners on the service and on the tasks are cleared, but the tasks are not cancelled;
        // a recreated activity picks them up in onRestoreInstanceState.
        super.onDestroy();

        if (service != null) {
            service.setPlaybackListener(null);
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        // The service was also started with startService, so unbinding leaves it running; only
        // stopPlayback stops it.
        unbindService(this);
        // Passing null removes every pending Runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
        ReceiverUtil.unregisterReceiver(downloadReceiver);

        if (audioFetchTask != null) {
            audioFetchTask.setListener(null);
        }

        if (downloadTask != null) {
            downloadTask.setListener(null);
        }

        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(null);
        }
    }

    /**
     * Full teardown used when the user leaves by back: stops the course's downloads, cancels and
     * forgets the three tasks, clears both caches, stops the service and then calls prepareExit.
     */
    private void stopPlayback() {
        if (course != null) {
            // course is checked for null here, but book.id below is read without a check.
            DownloadManager.getInstance().stopCourse(course.id);
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            clearDownloadTask();
        }

        if (audioFetchTask != null) {
            audioFetchTask.cancel(true);
            clearAudioTask();
        }

        if (subtitleLoadTask != null) {
            subtitleLoadTask.cancel(true);
            clearSubtitleLoadTask();
        }

        BookCacheCleaner.clearCache(book.id);

        BookCacheCleaner.getInstance().clearCache(getCacheDir().getAbsolutePath());

        // Stopping the started service is what ends playback; unbinding alone in onDestroy would
        // not.
        stopService(new Intent(this, MultimediaService.class));

        prepareExit();
    }

    /**
     * Holder slot and field are cleared together so onRestoreInstanceState cannot reattach to a
     * finished task.
     */
    private void clearDownloadTask() {
        getTaskHolder().setDownloadTask(null);
        downloadTask = null;
    }

    private void clearAudioTask() {
        getTaskHolder().setAudioFetchTask(null);
        audioFetchTask = null;
    }

    private void clearSubtitleLoadTask() {
        getTaskHolder().setSubtitleLoadTask(null);
        subtitleLoadTask = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast works only because the service runs in this process and returns a LocalBinder.
        MultimediaService.LocalBinder binder = (MultimediaService.LocalBinder) service;
        this.service = binder.getService();

        // The service receives the course and listener before the controls become clickable.
        bindServiceState();

        setControlsClickable(true);
        // Called after bindServiceState, so the isPaused check there still sees the service's
        // earlier state.
        this.service.setPaused();
    }

    /**
     * Pushes course, media state, trial and preview mode and the listener to the service, then
     * either continues playback or prepares the paused lesson, and finally refreshes player UI and
     * backgrounds.
     */
    private void bindServiceState() {
        this.service.bindCourse(course, mediaState);

        this.service.setTrialMode(activityPaused);
        this.service.setPreviewMode(zoomIn);
        this.service.setPlaybackListener(this);

        // A service that is not paused, for example one kept alive across recreation, reloads and
        // plays the current lesson at once.
        if (!this.service.isPaused()) {
            this.service.loadCurrentLesson();
            this.service.playCurrentLesson(true);
        } else {
            // When paused, the play button is enabled right away, and the lesson is loaded only if
            // the service has none yet.
            onReady();

            if (this.service.currentLesson == null) {
                this.service.loadCurrentLesson();
            }

            if (isVideoMode() && resumePlayVideo && service != null) {
                // A video flagged by onPause is resumed only while the screen is visible;
                // otherwise onResume does it later.
                if (!activityPaused) {
                    service.resumeAtPosition();
                    resumePlayVideo = false;
                }
            }
        }

        updatePlayerUi(false);
        // Cover and lesson texts are loaded only once the service is bound, because
        // updateBackground reads the service.
        loadBlurBackground();
        updateBackground();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The portrait flag is taken from the new configuration before choosing the zoom state.
        applyOrientation(newConfig);

        if (portrait)
            zoomOut();
        else {
            zoomIn();
            hidePlaylist();
            ActivityUtil.lockLandscape(this);
        }

        updateSystemUi();
    }

    /**
     * Sets preview mode, recomputes the footer height and lets the video fragment re-lay out;
     * zoomOut is the mirror image.
     */
    private void zoomIn() {
        zoomIn = true;
        if (service != null) {
            service.setPreviewMode(true);
        }

        updateFooterHeight();

        refreshVideoFragment();
    }

    private void zoomOut() {
        zoomIn = false;
        if (service != null) {
            service.setPreviewMode(false);
        }

        updateFooterHeight();

        refreshVideoFragment();
    }

    /**
     * Controls are hidden before onZoomChanged so they do not stay up at the old size.
     */
    private void refreshVideoFragment() {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.setControlsVisible(false);
            fragment.onZoomChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so course, book and mediaState are already set when the base
        // class runs.
        restoreData(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia);

        // Must run before initViews, because the footer height chosen there depends on zoom state
        // and zoom follows orientation.
        applyOrientation(getResources().getConfiguration());

        initOrientationListener();

        registerDownloadReceiver();

        initViews();

        bindViews();

        initTexts();

        setListeners();

        // Needs repeatHintView, so it runs after bindViews.
        initRepeatHintAnimators();

        // The other controls stay disabled until onServiceConnected, and the play button until
        // onReady.
        setControlsClickable(false);

        // The play button stays disabled until the service reports onReady or bindServiceState
        // enables it.
        onPreparing();

        // The video fragment is added hidden; updateVideoVisibility shows it for type 3 lessons.
        addVideoFragment();

        // A playlist fragment restored by the fragment manager needs this activity set as its
        // listener again.
        bindPlaylistFragment();

        // 启动播放服务
        Intent intent = new Intent(MultimediaActivity.this, MultimediaService.class);
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private void applyOrientation(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        } else {
            portrait = true;
        }
    }

    private void initOrientationListener() {
        // Sensor angles arrive here continuously while enabled; onDestroy disables the listener.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                MultimediaActivity.this.onOrientationChanged(orientation);
            }
        };

        orientationListener.enable();
    }

    /**
     * Maps sensor angles to orientation changes with a 10-degree tolerance. For example, 95 falls
     * in the 80–100 band and on a naturally portrait device calls enterLandscapeFromPortrait; 5 is
     * within 10 of 0 and calls enterPortraitFromLandscape; 45 or 130 fall in neither band and
     * change nothing.
     */
    final void onOrientationChanged(int degree) {
        if (degree != OrientationEventListener.ORIENTATION_UNKNOWN) {
            // near 0 or 180 degrees the device is held in its natural orientation,
            // near 90 or 270 degrees in the other one
            if (degree <= 350 && degree >= 10 && (degree <= 170 || degree >= 190)) {
                if (degree > 80 && degree < 100 || degree > 260 && degree < 280) {
                    if (naturalLandscape) {
                        enterPortraitFromLandscape();
                    } else {
                        enterLandscapeFromPortrait();
                    }
                }
            } else if (naturalLandscape) {
                enterLandscapeFromPortrait();
            } else {
                enterPortraitFromLandscape();
            }
        }
    }

    /**
     * Without a pending zoom click only the portrait flag changes, and only when portraitAllowed;
     * with one, the screen is forced to portrait once the zoom click orientation is 2.
     */
    private void enterPortraitFromLandscape() {
        if (zoomClicked) {
            if (zoomClickOrientation == 2) {
                zoomClicked = false;
                ActivityUtil.setPortrait(this);
            }
        } else {
            if (!portrait && portraitAllowed) {
                portrait = true;
            }
        }
    }

    /**
     * Mirror of enterPortraitFromLandscape: a pending zoom click with orientation 1 locks
     * landscape, otherwise only the flag is cleared.
     */
    private void enterLandscapeFromPortrait() {
        if (zoomClicked) {
            if (zoomClickOrientation == 1) {
                zoomClicked = false;
                ActivityUtil.lockLandscape(this);
            }
        } else {
            if (portrait) {
                portrait = false;
            }
        }
    }

    private void initViews() {
        // Repeat mode is read from app settings on every creation, not from the saved state.
        repeatMode = AppMode.getRepeatMode();

        seekMax = getResources().getInteger(R.integer.seek_bar_max);

        handler = new Handler();

        updateFooterHeight();

        hintTranslationY = getResources().getDimension(R.dimen.tv_audio_hint_translationY);

        hideRepeatHintRunnable = new HideRepeatHintRunnable();

        // Uses the book set by restoreData, so restoreData must have run first.
        computePlayMode();
    }

    /**
     * Called after every zoom change so the footer dimension matches the current mode.
     */
    private void updateFooterHeight() {
        if (zoomIn) {
            footerBarHeight = getResources().getDimension(R.dimen.rl_multimedia_footer_bar_fullscreen_height);
        } else {
            footerBarHeight = getResources().getDimension(R.dimen.rl_multimedia_footer_bar_height);
        }
    }

    /**
     * Both animations move the repeat hint between hintTranslationY and 0 over 300 ms. They are
     * reused, so flashRepeatHint cancels a running one before starting the other.
     */
    private void initRepeatHintAnimators() {
        showRepeatHintAnim = ObjectAnimator.ofFloat(repeatHintView, "translationY", hintTranslationY, 0f).setDuration(300L);
        hideRepeatHintAnim = ObjectAnimator.ofFloat(repeatHintView, "translationY", 0f, hintTranslationY).setDuration(300L);
    }

    /**
     * Saved state wins over the intent, so a recreated activity keeps its own lesson, page and
     * zoom instead of the launch values. The keys must match onSaveInstanceState.
     */
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            course = (CourseData) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            book = (BookData) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            mediaState = (MediaState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            curPage = savedInstanceState.getInt("KEY_CUR_PAGE", 0);
            zoomIn = savedInstanceState.getBoolean("KEY_ZOOM_IN", false);
            videoShown = savedInstanceState.getBoolean("KEY_VIDEO_IS_SHOW", false);
            resumePlayVideo = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            // The cast is unchecked; the list is whatever onSaveInstanceState stored, possibly
            // null.
            subtitleList = (ArrayList<SubtitleItem>) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");
            zoomClicked = savedInstanceState.getBoolean("KEY_REAL_ZOOM_CLICK_FLAG");
            zoomClickOrientation = savedInstanceState.getInt("KEY_REAL_ZOOM_CLICK_ORI");

        } else {
            course = (CourseData) getIntent().getSerializableExtra("KEY_COURSE_DATA");
            book = (BookData) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            mediaState = (MediaState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");

            // A requested lesson is applied only on a fresh launch, never on recreation.
            applyLessonFromIntent();
        }
    }

    private void applyLessonFromIntent() {
        // -1 means the intent carries no lesson, and LessonUtil.findLessonNo reports a missing
        // lesson as -1 too; both leave currentLessonNo untouched.
        int lessonId = getIntent().getIntExtra("PLAY_LESSON_ID", -1);

        if (lessonId != -1) {
            int lessonNo = LessonUtil.findLessonNo(course, lessonId);
            if (lessonNo != -1) {
                // Without a media state the requested lesson is ignored.
                if (mediaState != null) {
                    // A lesson past lessonCount under full access, or one outside the lesson
                    // list, starts at lesson 1 instead. For example, with 10 lessons, number 12
                    // gives 1. updateMediaState later clamps to lessonLimit as well.
                    if (mediaState.fullAccess && lessonNo > course.lessonCount) {
                        course.currentLessonNo = 1;
                    } else if (lessonNo < 1 || lessonNo > course.lessons.size()) {
                        course.currentLessonNo = 1;
                    } else {
                        course.currentLessonNo = lessonNo;
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreate, so the tasks recovered from the holder can safely call back into views
     * already built.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        audioFetchTask = getTaskHolder().getAudioFetchTask();
        if (audioFetchTask != null) {
            audioFetchTask.setListener(this);
        }

        subtitleLoadTask = getTaskHolder().getSubtitleLoadTask();
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(this);
        }

        downloadTask = getTaskHolder().getDownloadTask();
        if (downloadTask != null) {
            downloadTask.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by restoreData; renaming one on only one side loses
        // that value.
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", course);
        outState.putSerializable("KEY_BOOK_DATA", book);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", mediaState);
        outState.putInt("KEY_CUR_PAGE", curPage);
        outState.putBoolean("KEY_ZOOM_IN", zoomIn);
        outState.putBoolean("KEY_VIDEO_IS_SHOW", videoShown);
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", resumePlayVideo);
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitleList);
        outState.putBoolean("KEY_REAL_ZOOM_CLICK_FLAG", zoomClicked);
        outState.putInt("KEY_REAL_ZOOM_CLICK_ORI", zoomClickOrientation);
    }

    private void bindViews() {
        blurView = (ImageView) findViewById(R.id.iv_multimedia_blur);
        nextButton = findViewById(R.id.btn_multimedia_next);
        backButton = findViewById(R.id.btn_multimedia_back);
        prevButton = findViewById(R.id.btn_multimedia_prev);
        playListButton = findViewById(R.id.btn_multimedia_play_list);
        repeatButton = (ImageView) findViewById(R.id.btn_multimedia_repeat_mode);
        playButton = (ImageView) findViewById(R.id.btn_multimedia_play);
        seekBar = (SeekBar) findViewById(R.id.sb_multimedia);
        curTimeView = (TextView) findViewById(R.id.tv_multimedia_cur_time);
        totalTimeView = (TextView) findViewById(R.id.tv_multimedia_total_time);
        titleView = (TextView) findViewById(R.id.tv_multimedia_title);
        indicator = (MultimediaCircleIndicator) findViewById(R.id.indicator_multimedia);
        viewPager = (ScrollableViewPager) findViewById(R.id.vp_multimedia);
        repeatHintView = (TextView) findViewById(R.id.tv_multimedia_repeat_hint);
    }

    /**
     * Sets the start time text and repeat icon, then builds the pager, which needs the views
     * bound.
     */
    private void initTexts() {
        curTimeView.setText(R.string.sts_20001);
        updateRepeatButton();

        initPager();
    }

    /**
     * The play button is updated even before a lesson exists; everything below needs both a
     * current lesson and the service.
     */
    private void updatePlayerUi(boolean seek) {
        updatePlayButton();

        if (getCurrentLesson() == null)
            return;

        if (service == null)
            return;

        updateOrientation();
        // seek is passed as show, so a call with seek false also reapplies the video size.
        updateVideoVisibility(false, seek);

        // The playlist selection is shifted to a list index by toLessonIndex.
        selectPlaylistLesson(service.currentLesson.lessonNo);

        CourseActivityLauncher.setTimeText(totalTimeView, service.currentLesson.duration);

        ImageLoader.setText(titleView, service.course.name);

        CourseActivityLauncher.setTimeText(curTimeView, service.position);

        // The progress is fed back through setServiceProgress, so the time text, the video time
        // and the subtitle or transcript position all match the bar.
        int seekProgress = computeSeekProgress();

        // setProgress here is not from the user, so onProgressChanged ignores it; the service side
        // is updated explicitly on the next line.
        seekBar.setProgress(seekProgress);
        setServiceProgress(seekProgress);

        VideoFragment videoFragment = getVideoFragmentIfPlaying();
        // Both subtitle stores are emptied before binding the lesson, so subtitles of a previous
        // lesson are never shown; refreshCurrentLesson loads the new ones.
        clearSubtitles();
        resetSubtitle();
        if (videoFragment != null) {
            videoFragment.bindLesson(service.currentLesson, service.position, seekProgress);
        }

        refreshCurrentLesson();

        // The lesson refresh runs again 500 ms later; onDestroy removes it if still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCurrentLesson();
            }
        }, 500);
    }

    public void updateOrientation() {
        // Type 3 lessons pin the screen to the current orientation flag; other lessons release the
        // lock.
        if (isVideoMode()) {
            if (portrait) {
                ActivityUtil.setPortrait(this);
            } else {
                ActivityUtil.lockLandscape(this);
            }
        } else {
            ActivityUtil.unlockOrientation(this);
        }
    }

    /**
     * Returns 0 before binding. Otherwise it scales the position against the service duration, or
     * the lesson's own duration while the service still reports 0; it reads service.currentLesson,
     * so callers first check for a current lesson.
     */
    private int computeSeekProgress() {
        int seekProgress = 0;
        if (service != null) {
            int maxDuration = service.duration == 0 ? service.currentLesson.duration : service.duration;
            seekProgress = CourseActivityLauncher.convertProgress(service.position, maxDuration, seekMax);
        }
        return seekProgress;
    }

    private void initPager() {
        pagerAdapter = new CoursePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // curPage may come from the saved state, so the pager and indicator reopen on the same
        // page.
        viewPager.setCurrentItem(curPage);
        LessonUtil.updateIndicator(curPage, indicator);
    }

    private void setListeners() {
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playListButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * The play button is left out; onPreparing and onReady control it.
     */
    private void setControlsClickable(boolean clickable) {
        nextButton.setClickable(clickable);
        prevButton.setClickable(clickable);
        playListButton.setClickable(clickable);
    }

    @Override
    public void onPreparing() {
        playButton.setClickable(false);
    }

    @Override
    public void onReady() {
        playButton.setClickable(true);
    }

    /**
     * onPlaybackStarted and onPlaybackPaused both only resync the play icon and the video overlay
     * with the service state.
     */
    @Override
    public void onPlaybackStarted() {
        updatePlayButton();
        refreshVideoControls();
    }

    private void refreshVideoControls() {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.updatePlayState();
        }
    }

    private VideoFragment getVideoFragmentIfPlaying() {
        VideoFragment fragment = findVideoFragment();
        if (fragment == null) {
            return null;
        }

        if (isVideoMode()) {
            return fragment;
        }
        return null;
    }

    @Override
    public void onPlaybackPaused() {
        updatePlayButton();
        refreshVideoControls();
    }

    @Override
    public void onPlaybackError() {
        updatePlayButton();
        refreshVideoControls();
        // The video is paused before the alert so it does not keep going behind the dialog.
        pauseVideoFragment();
        AlertFragment.newInstance("frag_tag_alert_video_error", getString(R.string.sts_14028), null, getString(R.string.sts_20002), null, true, true).show(fragmentManager, "frag_tag_alert_video_error");
    }

    @Override
    public void onSecondaryProgress(int percent) {
        // The percent is passed to the bar unscaled, unlike updateDownloadProgress, which
        // multiplies by 1000.
        seekBar.setSecondaryProgress(percent);
        updateVideoBuffer(percent);
    }

    private void updateVideoPlayProgress(int value) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.setPlayProgress(value);
        }
    }

    private void updateVideoBuffer(int value) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.setBufferProgress(value);
        }
    }

    @Override
    public void onProgress(int value) {
        // While the user drags, service ticks neither move the bar nor rewrite the service
        // position.
        if (!seekTracking) {
            seekBar.setProgress(value);
            updateVideoPlayProgress(value);
            setServiceProgress(value);
        }
    }

    @Override
    public void onMediaPrepared() {
        // Both checks are needed: the lesson read below comes from the service.
        if (getCurrentLesson() == null) {
            return;
        }

        if (service == null) {
            return;
        }

        // Called for every lesson type; refreshSubtitleLesson hides the pager when the lesson has
        // no subtitle file of type 1.
        refreshSubtitleLesson(service.currentLesson);
    }

    @Override
    public void onNoPreviousLesson() {
        ToastUtil.show(this, getString(R.string.sts_17009));
    }

    @Override
    public void onNoNextLesson() {
        ToastUtil.show(this, getString(R.string.sts_17004));
    }

    @Override
    public void onLessonChanged(LessonData lessonData) {
        // The UI is zeroed before the background texts are rebuilt for the new lesson.
        resetLessonUi(lessonData);
        updateBackground();
    }

    @Override
    public void onPlaybackReset() {
        // Reads service.currentLesson without a null check, so the service must have a lesson when
        // it sends this.
        resetLessonUi(service.currentLesson);
    }

    /**
     * Download state is shown through DownloadProgressReceiver, and the service moves on to the
     * next lesson by itself, so these two need nothing here.
     */
    @Override
    public void onLessonDownloaded() {}

    @Override
    public void onLessonCompleted(LessonData lessonData) {}

    @Override
    public void onVideoSizeAvailable(int videoWidth, int videoHeight) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * Clears both progress values and the time texts, then does the same on the video overlay when
     * it is active.
     */
    private void resetLessonUi(LessonData lessonData) {
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);

        curTimeView.setText(R.string.sts_20001);
        CourseActivityLauncher.setTimeText(totalTimeView, lessonData.duration);

        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.setPlayProgress(0);
            fragment.setBufferProgress(0);
            fragment.setCurrentTime(0);
            fragment.setTotalTime(lessonData.duration);
        }
    }

    /**
     * Before binding or without a lesson this is false, which also makes findVideoFragment and
     * getVideoFragmentIfPlaying return null.
     */
    public boolean isVideoMode() {
        if (getCurrentLesson() != null && service != null) {
            return service.currentLesson.type == 3;
        }
        return false;
    }

    @Override
    public void onLessonUnavailable(int lessonNo) {
        handleLessonBlocked(lessonNo);
    }

    @Override
    public void onVideoInfo(int what, int extra) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.updateVideoInfo(what, extra);
        }
    }

    @Override
    public void onVideoViewReady() {
        // Controls appear 100 ms after the view is ready; onDestroy drops the post if the screen
        // closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showVideoControls();
            }
        }, 100);
    }

    public void showVideoControls() {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.showControls();
        }
    }

    public void pauseVideoFragment() {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.pause();
        }
    }

    private void updateRepeatButton() {
        // Mode 2 and every other value get different icons and hint texts; only 2 selects the
        // track icon.
        if (repeatMode == 2) {
            repeatButton.setImageResource(R.mipmap.btn_multimedia_repeat_track);
            repeatHintView.setText(R.string.sts_17006);
        } else {
            repeatButton.setImageResource(R.mipmap.btn_multimedia_repeat_def);
            repeatHintView.setText(R.string.sts_17007);
        }
    }

    private void updatePlayButton() {
        if (service != null && service.isPlaying()) {
            playButton.setImageResource(R.mipmap.btn_multimedia_pause);
        } else {
            playButton.setImageResource(R.mipmap.btn_multimedia_play);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are handled; calls to setProgress from code report fromUser false, so
        // they cannot loop back here.
        if (fromUser) {
            seekTouchProgress = progress;
            setServiceProgress(progress);
        }
    }

    /**
     * Converts bar progress to a position and writes it straight into service.position without
     * seeking; the real seek happens in onStopTrackingTouch. The new position then updates both
     * time texts and the subtitle or sentence lookup.
     */
    public void setServiceProgress(int progress) {
        if (getCurrentLesson() == null) {
            return;
        }

        if (service == null) {
            return;
        }

        if (service.duration == 0) {
            // duration not known yet
            return;
        }

        int position = CourseActivityLauncher.convertProgress(progress, seekMax, service.duration);

        service.position = position;

        CourseActivityLauncher.setTimeText(curTimeView, position);

        VideoFragment video = getVideoFragmentIfPlaying();
        if (video != null) {
            video.setCurrentTime(position);
        }

        // Type 2 lessons look up a transcript sentence; all other types look up a video subtitle.
        if (service.currentLesson.type == 2) {
            findCurrentSentence();
        } else {
            //video mode
            findCurrentSubtitle();
        }
    }

    /**
     * Null until the service is bound and has loaded a lesson.
     */
    public LessonData getCurrentLesson() {
        LessonData lesson = null;
        if (service != null && service.currentLesson != null) {
            lesson = service.currentLesson;
        }
        return lesson;
    }

    /**
     * Needs an active video fragment with subtitles switched on and a lesson whose subtitleType is
     * nonzero; each call starts a new lookup task, which reports through onSubtitleFound.
     */
    private void findCurrentSubtitle() {
        VideoFragment video = getVideoFragmentIfPlaying();
        if (video == null) {
            return;
        }

        if (service == null) {
            return;
        }

        if (!video.subtitleEnabled) {
            return;
        }

        LessonData lesson = getCurrentLesson();
        if (lesson == null || lesson.subtitleType == 0) {
            return;
        }

        new SubtitleLoadTask(subtitleList, service.position, this).executeOnExecutor(MyApplication.instance.threadPool);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // From here until the finger lifts, onProgress leaves the bar alone.
        seekTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTracking = false;
        // No seek happens while the service duration is still 0.
        if (service != null && service.duration != 0) {
            int position = CourseActivityLauncher.convertProgress(seekTouchProgress, seekMax, service.duration);
            service.seekTo(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_multimedia_back:
                handleBack();
                break;
            case R.id.btn_multimedia_prev:
                playPrevious();
                break;
            case R.id.btn_multimedia_play:
                playOrPause();
                break;
            case R.id.btn_multimedia_next:
                playNext();
                break;
            case R.id.btn_multimedia_play_list:
                togglePlaylist();
                break;
            case R.id.btn_multimedia_repeat_mode:
                toggleRepeatMode();
                break;
            default:
                break;
        }
    }

    /**
     * Whether this plays or pauses is left to the service; the icon follows through
     * onPlaybackStarted and onPlaybackPaused.
     */
    public void playOrPause() {
        if (service != null) {
            service.togglePlayback();
        }
    }

    public void playNext() {
        if (service != null) {
            // The video area and background texts are refreshed only when the service returns
            // true.
            boolean shouldSeek = service.playNext();
            if (shouldSeek) {
                seekToCurrentLesson();
                updateBackground();
            }
        }
    }

    public void playPrevious() {
        if (service != null) {
            boolean shouldSeek = service.playPrevious();
            if (shouldSeek) {
                seekToCurrentLesson();
                updateBackground();
            }
        }
    }

    /**
     * updateNow is true, so the video size is always reapplied for a type 3 lesson.
     */
    private void seekToCurrentLesson() {
        if (getCurrentLesson() != null) {
            updateVideoVisibility(true, false);
        }
    }

    /**
     * Toggles between 2 and 1, and any other value becomes 2. The choice is saved to app settings
     * and flashed in the repeat hint.
     */
    public void toggleRepeatMode() {
        if (repeatMode == 2) {
            repeatMode = 1;
        } else {
            repeatMode = 2;
        }

        AppMode.saveRepeatMode(repeatMode);

        updateRepeatButton();
        flashRepeatHint();
    }

    public void togglePlaylist() {
        PlaylistFragment playlistFragment = findPlaylistFragment();
        // A playlist is created only once a lesson is loaded; its selection is the zero-based
        // index of the service's current lesson.
        if (playlistFragment == null && getCurrentLesson() != null && service != null) {
            playlistFragment = PlaylistFragment.newInstance(course, book, service.currentLessonNo - 1);
            playlistFragment.setListener(this);
            beginFragmentTransaction().add(
                    R.id.container_multimedia_playlist, playlistFragment, "frag_multi_media_playlist"
            ).commitAllowingStateLoss();
        } else {
            removePlaylist(playlistFragment);
        }
    }

    private void removePlaylist(PlaylistFragment fragment) {
        beginFragmentTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Every playlist add and remove fades through these animators; the commits allow state loss so
     * they also work after onSaveInstanceState.
     */
    private FragmentTransaction beginFragmentTransaction() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.alpha_in, R.animator.alpha_out);
        return ft;
    }

    public void hidePlaylist() {
        PlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            removePlaylist(fragment);
        }
    }

    private PlaylistFragment findPlaylistFragment() {
        return (PlaylistFragment) fragmentManager.findFragmentByTag("frag_multi_media_playlist");
    }

    private void bindPlaylistFragment() {
        PlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setListener(this);
        }
    }

    /**
     * A fragment kept by the fragment manager after recreation is reused, only getting this
     * activity as callback again.
     */
    private void addVideoFragment() {
        VideoFragment fragment = (VideoFragment) fragmentManager.findFragmentByTag("frag_multimedia_video");
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = VideoFragment.newInstance();
            fragment.setCallback(this);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Added hidden so the first lesson type decides visibility in updateVideoVisibility.
            ft.add(R.id.multimedia_video_container, fragment, "frag_multimedia_video").hide(fragment).commitAllowingStateLoss();
        } else {
            fragment.setCallback(this);
        }
    }

    private void selectPlaylistLesson(int lessonNo) {
        PlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setSelection(CourseActivityLauncher.toLessonIndex(lessonNo));
        }
    }

    private void handleBack() {
        // With back stack entries, only the base back handling runs. Otherwise an open playlist is
        // closed first and the screen stays; without one, playback is stopped before leaving.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            PlaylistFragment fragment = findPlaylistFragment();
            if (fragment != null) {
                removePlaylist(fragment);
                return;
            } else {
                stopPlayback();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Page 0 shows the course name in the title, every other page the current lesson's title.
        curPage = position;

        if (position == 0) {
            if (service != null && service.course != null) {
                ImageLoader.setText(titleView, service.course.name);
            }
        } else if (service != null && service.currentLesson != null) {
            ImageLoader.setText(titleView, service.currentLesson.title);
        }

        LessonUtil.updateIndicator(curPage, indicator);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * For type 3 lessons the video fragment is shown once, prepared and, when updateNow is true or
     * show is false, resized, and the pager is locked on page 0. For other lessons the fragment is
     * hidden, videoShown cleared and the pager restored.
     */
    private void updateVideoVisibility(boolean updateNow, boolean show) {
        if (isVideoMode()) {
            VideoFragment videoFragment = (VideoFragment) fragmentManager.findFragmentByTag("frag_multimedia_video");

            if (videoFragment != null) {

                // videoShown keeps repeated calls from committing extra show transactions.
                if (!videoShown) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.show(videoFragment).commitAllowingStateLoss();
                    videoShown = true;
                }

                videoFragment.prepare();

                if (updateNow || !show) {
                    applyVideoSize(videoFragment);
                }
            }

            hidePagerView();
        } else {
            VideoFragment videoFragment = (VideoFragment) fragmentManager.findFragmentByTag("frag_multimedia_video");

            if (videoFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.hide(videoFragment).commitAllowingStateLoss();
            }

            // Cleared so the next type 3 lesson commits a new show transaction.
            videoShown = false;

            showPagerView();
        }
    }

    /**
     * Pauses the video and passes the service's video width and height, with 0 replaced by 1. For
     * example, 0×720 gives 1×720, so the fragment never receives a zero dimension.
     */
    private void applyVideoSize(VideoFragment videoFragment) {
        LessonData lesson = getCurrentLesson();

        pauseVideoFragment();

        int height = 1;
        int width = 1;
        if (lesson != null) {
            width = service.videoWidth == 0 ? 1 : service.videoWidth;
            height = service.videoHeight == 0 ? 1 : service.videoHeight;
        }

        videoFragment.setVideoSize(width, height);
    }

    /**
     * Returns null for anything other than a type 3 lesson, even when the fragment exists.
     */
    private VideoFragment findVideoFragment() {
        VideoFragment fragment = null;
        if (isVideoMode()) {
            fragment = (VideoFragment) fragmentManager.findFragmentByTag("frag_multimedia_video");
        }
        return fragment;
    }

    /**
     * The pager is made scrollable again only when the current lesson has a transcript; the
     * callback is told in both cases.
     */
    private void showPagerView() {
        if (pagerShown) {
            indicator.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(curPage);
            viewPager.scrollable = true;
        }

        if (backgroundCallback != null) {
            backgroundCallback.onPagerShown();
        }
    }

    /**
     * Resets curPage to 0 as well, so a later showPagerView reopens on the first page.
     */
    private void hidePagerView() {
        indicator.setVisibility(View.INVISIBLE);
        curPage = 0;
        viewPager.setCurrentItem(curPage);
        viewPager.scrollable = false;

        if (backgroundCallback != null) {
            backgroundCallback.onPagerHidden();
        }
    }

    /**
     * Pauses playback and calls prepareExit before opening the book viewer for this book.
     */
    private void startVideoPlayback() {
        if (service != null) {
            service.pausePlayback();
        }

        prepareExit();

        openBookDetail(book.id, 1, book.companyId, book.companyIdentifier, book.identifier, book.name, book.cover, book.author, false);
    }

    /**
     * Same steps as startVideoPlayback, but ends in openPurchase(false).
     */
    private void startAudioPlayback() {
        if (service != null) {
            service.pausePlayback();
        }

        prepareExit();

        openPurchase(false);
    }

    private void computePlayMode() {
        playMode = ScreenUtil.getFinishAction(book.payType, book.chargeType);
    }

    private void registerDownloadReceiver() {
        // The six actions registered here are the ones DownloadProgressReceiver maps to updates.
        downloadReceiver = new DownloadProgressReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        ReceiverUtil.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onLessonClick(LessonData lessonData) {
        // Clicking the lesson that is already playing does nothing; a paused lesson, or any other
        // lesson, goes to playLesson.
        if (getCurrentLesson() == null) {
            return;
        }

        if (service == null) {
            return;
        }

        if (!service.isPlaying() || service.currentLessonNo != lessonData.lessonNo) {
            boolean shouldSeek = service.playLesson(lessonData.lessonNo, false);
            if (shouldSeek) {
                seekToCurrentLesson();
                updateBackground();
            }
        }
    }

    /**
     * Reached from onLessonUnavailable. Only lessons past lessonCount hand over, according to playMode:
     * 2 goes to the book viewer, 1 to the course viewer, and any other value does nothing.
     */
    private void handleLessonBlocked(int lessonNo) {
        if (lessonNo > course.lessonCount) {
            if (playMode == 2) {
                startVideoPlayback();
            } else if (playMode == 1) {
                startAudioPlayback();
            }
        }
    }

    @Override
    public void onReplayClick() {
        startVideoPlayback();
    }

    @Override
    public void onLessonDownloadClick(LessonData lessonData) {
        // Lessons above the limit set by updateMediaState are not queued for download.
        if (lessonData.lessonNo <= mediaState.lessonLimit) {
            DownloadManager.getInstance().downloadLesson(course.id, course.companyId, lessonData.type, mediaState.userId, lessonData.lessonNo);
        }
    }

    @Override
    public void onLessonCancelClick(LessonData lessonData) {
        DownloadManager.getInstance().stopLesson(course.id, lessonData.lessonNo);
    }

    @Override
    public void onAuditionClick() {
        startAudioPlayback();
    }

    public void onPlaylistClose() {
        hidePlaylist();
    }

    @Override
    public void onSubtitleFound(SubtitleItem item) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            fragment.showSubtitle(item);
        }
    }

    @Override
    public void onSubtitlesLoaded(int bookId, String fileName, ArrayList<SubtitleItem> subtitles) {
        // The task slot is freed first, so a refresh can start another load even when this result
        // is dropped.
        clearSubtitleLoadTask();
        LessonData lesson = getCurrentLesson();
        if (lesson != null && isVideoMode() && lesson.subtitleType == 1) {
            // A result for another book or an older subtitle file is discarded; an empty or null
            // list leaves the current list as it was.
            if (bookId == book.id && lesson.subtitleFileName.equals(fileName)) {
                if (subtitles != null && !subtitles.isEmpty()) {
                    this.subtitleList = subtitles;
                    findCurrentSubtitle();
                }
            }
        }
    }

    @Override
    public void onLessonRefresh() {
        //if not playback, refresh is ignored
        refreshCurrentLesson();
    }

    /**
     * The four notify and refresh methods below act only in video mode and only for the lesson the
     * service is playing.
     */
    private void notifyLessonDownloaded(int lessonNo) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            if (service != null && lessonNo == service.currentLessonNo) {
                fragment.onLessonDownloaded();
            }
        }
    }

    private void notifyLessonDownloadStopped(int lessonNo) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            if (service != null && lessonNo == service.currentLessonNo) {
                fragment.onLessonDownloadStopped();
            }
        }
    }

    private void notifyLessonDownloading(int lessonNo) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            if (service != null && lessonNo == service.currentLessonNo) {
                fragment.onLessonDownloading();
            }
        }
    }

    private void refreshDownloadUi(int lessonNo) {
        VideoFragment fragment = getVideoFragmentIfPlaying();
        if (fragment != null) {
            if (service != null && lessonNo == service.currentLessonNo) {
                fragment.refreshDownloadState();
            }
        }
    }

    private void markLessonStatus(int lessonNo, int status) {
        PlaylistFragment fragment = findPlaylistFragment();

        // The list index is computed even when it is out of range; the lesson field is then left
        // untouched.
        int index = setLessonStatus(lessonNo, status);

        if (fragment != null) {
            fragment.notifyItemChanged(index);
        }
    }

    private int setLessonStatus(int lessonNo, int status) {
        int i = CourseActivityLauncher.toLessonIndex(lessonNo);

        // Indexes outside course.lessons are skipped, so broadcasts for unknown lesson numbers
        // change no data.
        if (!(i < 0 || i >= getLessonCount())) {
            LessonData lesson = course.lessons.get(i);
            lesson.downloadStatus = status;
        }
        return i;
    }

    /**
     * For the current audio lesson, the seek bar's secondary progress shows the download scaled by
     * 1000, e.g. 40 gives 40000. The current lesson here is course.currentLessonNo, not the
     * service's. Progress is stored only with full access or for lessons up to lessonCount. Any
     * value below 100 marks the lesson with status 1, the same status a download start sets.
     */
    private void updateDownloadProgress(int lessonNo, int progress) {
        if (lessonNo == course.currentLessonNo) {
            //update progress
            LessonData currentLesson = CourseActivityLauncher.getLesson(course, lessonNo - 1);
            if (currentLesson != null) {
                if (currentLesson.type == 2) {
                    seekBar.setSecondaryProgress(progress * 1000);
                }
            }
        }
        int i = CourseActivityLauncher.toLessonIndex(lessonNo);
        if (i < getLessonCount()) {
            if (AccessUtils.hasFullAccess(book) || lessonNo <= course.lessonCount) {
                LessonData lesson = course.lessons.get(i);
                lesson.downloadProgress = progress;
                if (progress < 100) {
                    if (lesson.downloadStatus != 1) {
                        lesson.downloadStatus = 1;
                    }
                }
            }
        }
        PlaylistFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.notifyItemChanged(i);
        }
    }

    /**
     * Returns 0 when no course is set.
     */
    private int getLessonCount() {
        if (course != null) {
            return course.lessons.size();
        }
        return 0;
    }

    public void setBackgroundCallback(BackgroundCallback callback) {
        this.backgroundCallback = callback;
    }

    private void updateBackground() {

        if (getCurrentLesson() == null) {
            return;
        }

        if (backgroundCallback == null) {
            return;
        }

        if (service == null) {
            return;
        }

        // The next lesson title is passed as null when the service returns no next lesson.
        LessonData nextLesson = service.getNextLesson();

        backgroundCallback.onLessonInfoChanged(service.course.author, service.currentLesson.title, (nextLesson != null ? nextLesson.title : null));
    }

    /**
     * Looks the cover up in the in-memory cache first; on a miss LoadBlurImageTask tries the
     * stored copy and then the network. A blurred image kept in the task holder is reused so
     * recreation does not blur again.
     */
    private void loadBlurBackground() {
        // An empty cover string uses the default background with no lookup.
        if (course.cover.isEmpty()) {
            //show default background
            showDefaultBackground();
        } else {
            String url = StringUtil.getUrl(course.cover);
            String cacheKey = CacheKeyUtil.getKey(url);

            Bitmap bitmap = MyApplication.instance.serviceHelper.getBitmap(cacheKey);

            if (bitmap == null) {
                new LoadBlurImageTask(cacheKey, url).executeOnExecutor(MyApplication.instance.threadPool);
            } else {
                if (backgroundCallback != null) {
                    backgroundCallback.onCoverLoaded(bitmap);
                }

                Bitmap blurBitmap = getTaskHolder().getBlurBitmap();
                if (blurBitmap != null) {
                    //has blur bitmap
                    blurView.setImageBitmap(blurBitmap);
                } else {
                    //no blur bitmap
                    setBlurBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Blurring runs on the thread pool; the result is applied on the main thread by
     * BlurBitmapTask.
     */
    private void setBlurBitmap(Bitmap bitmap) {
        new BlurBitmapTask().executeOnExecutor(MyApplication.instance.threadPool, bitmap);
    }

    /**
     * Used both for an empty cover and when the network fetch fails.
     */
    final void showDefaultBackground() {
        if (backgroundCallback != null) {
            backgroundCallback.onDefaultCover(R.mipmap.bg_course_multimedia);
        }
        blurView.setBackgroundColor(getResources().getColor(R.color.trans_white));
    }

    private void flashRepeatHint() {
        // Both animators are stopped so the slide-in starts from a known state.
        if (showRepeatHintAnim.isRunning()) {
            showRepeatHintAnim.cancel();
        }

        if (hideRepeatHintAnim.isRunning()) {
            hideRepeatHintAnim.cancel();
        }

        // Removing the pending hide restarts the 3-second timer, so repeated taps keep the hint up
        // until 3 seconds after the last one.
        handler.removeCallbacks(hideRepeatHintRunnable);
        showRepeatHintAnim.start();

        handler.postDelayed(hideRepeatHintRunnable, 3000);
    }

    /**
     * Type 2 lessons refresh the transcript pager; every other type refreshes video subtitles.
     */
    private void refreshCurrentLesson() {
        LessonData current = getCurrentLesson();
        if(current == null) {
            // 当前没有播放
        } else {
            if (current.type == 2) {
                refreshSubtitleLesson(current);
            } else {
                refreshVideoLesson(current);
            }
        }
    }

    /**
     * The subtitle button follows subtitleType. With subtitles switched on and no list loaded, the file
     * is downloaded if missing, or parsed if present. Each task kind runs once at a time, so a
     * request made while one is running is dropped. onDownloadSuccess carries on with parsing.
     */
    private void refreshVideoLesson(LessonData current) {
        VideoFragment videoFragment = getVideoFragmentIfPlaying();
        if (videoFragment != null) {
            if (current == null || current.subtitleType != 1) {
                videoFragment.hideSubtitleButton();
                videoFragment.refreshSubtitleView();
            } else {

                videoFragment.showSubtitleButton();
                videoFragment.refreshSubtitleView();

                // subtitles are switched on: load them, fetching the subtitle file first when it is missing
                if (videoFragment.subtitleEnabled) {
                    if (subtitleList == null || subtitleList.isEmpty()) {
                        //fetch subtitle file

                        try {
                            File file = FileUtil.getLessonFile(book.id, current.subtitleFileName);
                            if (file != null && !file.exists()) {
                                if (downloadTask == null) {
                                    downloadTask = (DownloadTask) new DownloadTask(book.id, current.subtitleFileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                                    getTaskHolder().setDownloadTask(downloadTask);
                                }
                            } else {
                                if (subtitleLoadTask == null) {
                                    subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(book.id, current.subtitleFileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                                    getTaskHolder().setSubtitleLoadTask(subtitleLoadTask);
                                }
                            }
                        } catch (BookException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //load subtitle
                        findCurrentSubtitle();

                    }
                }
            }
        }
    }

    /**
     * Without an adapter or a subtitle file of type 1, the pager is locked on page 0 with the
     * indicator hidden; otherwise it is unlocked and the transcript is loaded.
     */
    private void refreshSubtitleLesson(LessonData lessonData) {
        if (pagerAdapter == null || lessonData == null || lessonData.subtitleType != 1) {
            viewPager.setCurrentItem(0);
            indicator.setVisibility(View.INVISIBLE);
            viewPager.scrollable = false;
            pagerShown = false;
        } else {
            indicator.setVisibility(View.VISIBLE);
            viewPager.scrollable = true;
            pagerShown = true;

            loadSubtitleLesson(lessonData);
        }
    }

    private void loadSubtitleLesson(LessonData lessonData) {
        // A transcript for a different file is dropped, so the lesson's own file is loaded below.
        if (subtitleData == null || !subtitleData.fileName.equals(lessonData.subtitleFileName)) {
            subtitleData = null;
        }

        if (subtitleData == null) {
            resetSubtitle();

            try {
                File file = FileUtil.getLessonFile(book.id, lessonData.subtitleFileName);
                // A missing file is downloaded first and onDownloadSuccess continues with parsing;
                // an existing file is parsed by AudioFetchTask. In both cases a request is ignored
                // while a task of that kind is running.
                if (file != null && !file.exists()) {
                    if (downloadTask == null) {
                        downloadTask = (DownloadTask) new DownloadTask(book.id, lessonData.subtitleFileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                        getTaskHolder().setDownloadTask(downloadTask);
                    }
                } else {
                    if (audioFetchTask == null) {
                        audioFetchTask = (AudioFetchTask) new AudioFetchTask(book.id, lessonData.subtitleFileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                        getTaskHolder().setAudioFetchTask(audioFetchTask);
                    }
                }
            } catch (BookException e) {
                e.printStackTrace();
            }
        } else {
            // The transcript is already loaded, so only the sentence at the current position is
            // looked up.
            findCurrentSentence();
        }
    }

    /**
     * Runs only while the transcript pager is shown; the index found arrives in onSentenceFound.
     */
    private void findCurrentSentence() {
        if (service != null && subtitleData != null && pagerShown) {
            new AudioLoadTask(subtitleData.timeline, service.position, this).executeOnExecutor(MyApplication.instance.threadPool);
        }
    }

    @Override
    public void onSentenceFound(int index) {
        // A result that arrives after the pager has been hidden is ignored.
        if (pagerShown) {
            SubtitleFragment fragment = getSubtitleFragment();
            if (fragment != null) {
                fragment.highlight(index);
            }
        }
    }

    @Override
    public void onDownloadFailed(int bookId, String fileName) {
        // Only the slot is freed, so the next lesson refresh can try the download again.
        clearDownloadTask();
    }

    @Override
    public void onDownloadSuccess(int bookId, String fileName) {
        clearDownloadTask();
        if (service != null) {
            LessonData current = getCurrentLesson();
            // The file must still belong to the current lesson; type 3 lessons parse it as
            // subtitles, other lessons as a transcript.
            if (current != null && current.subtitleType == 1 && current.subtitleFileName.equals(fileName)) {
                if (isVideoMode()) {
                    subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(bookId, fileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                    getTaskHolder().setSubtitleLoadTask(subtitleLoadTask);
                } else {
                    audioFetchTask = (AudioFetchTask) new AudioFetchTask(bookId, fileName, this).executeOnExecutor(MyApplication.instance.threadPool);
                    getTaskHolder().setAudioFetchTask(audioFetchTask);
                }
            }
        }
    }

    @Override
    public void onAudioFetched(int bookId, String fileName, AudioFile audioFile) {
        // The slot is freed before the checks, so a discarded result still allows a new fetch.
        clearAudioTask();
        if (service != null) {
            LessonData lesson = getCurrentLesson();
            if (lesson != null && lesson.type == 2) {
                if (lesson.subtitleType == 1) {
                    if (bookId == book.id && lesson.subtitleFileName.equals(fileName)) {
                        if (audioFile != null) {
                            // The transcript is stored even when the subtitle fragment is not
                            // available; sentence lookup runs only once the fragment has the data.
                            this.subtitleData = audioFile;
                            SubtitleFragment fragment = getSubtitleFragment();
                            if (fragment != null) {
                                fragment.setData(audioFile, lesson.title);
                                fragment.show();
                                findCurrentSentence();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Page 1 of the pager is assumed to hold the SubtitleFragment; the adapter must exist, as it
     * does after initPager.
     */
    private SubtitleFragment getSubtitleFragment() {
        return (SubtitleFragment) pagerAdapter.getFragment(viewPager, 1);
    }

    /**
     * Slides the repeat hint back out; flashRepeatHint posts it.
     */
    private class HideRepeatHintRunnable implements Runnable {
        @Override
        public void run() {
            hideRepeatHintAnim.start();
        }
    }

    /**
     * Handles download broadcasts only for this course with a lesson number present; -1 from
     * either extra means it was missing. Start, stop, ok, wait and error write statuses 1, 2, 3, 4
     * and 5; progress updates the stored percentage.
     */
    class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int UPDATE_NONE = -1;
            final int UPDATE_START = 0;
            final int UPDATE_STOP = 1;
            final int UPDATE_ERROR = 2;
            final int UPDATE_PROGRESS = 3;
            final int UPDATE_OK = 4;
            final int UPDATE_WAIT = 5;
            int type = UPDATE_NONE;

            String action = intent.getAction();

            // Both extras default to -1, so broadcasts without them fall through to the ignore
            // branches.
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            if (courseId == -1) {
                //ignore
            } else {
                if (course == null) {
                    //ignore
                } else {
                    if (courseId == course.id) {
                        if (lessonNo == -1) {
                            //ignore
                        } else {
                            switch (action) {
                                case "lesson_download_start":
                                    type = UPDATE_START;
                                    break;
                                case "lesson_download_stop":
                                    type = UPDATE_STOP;
                                    break;
                                case "lesson_download_error":
                                    type = UPDATE_ERROR;
                                    break;
                                case "lesson_download_update_progress":
                                    type = UPDATE_PROGRESS;
                                    break;
                                case "lesson_download_ok":
                                    type = UPDATE_OK;
                                    break;
                                case "lesson_download_wait":
                                    type = UPDATE_WAIT;
                                    break;
                            }

                            switch (type) {
                                case UPDATE_NONE:
                                    break;
                                case UPDATE_START:
                                    markLessonStatus(lessonNo, 1);
                                    notifyLessonDownloading(lessonNo);
                                    break;
                                case UPDATE_STOP:
                                    markLessonStatus(lessonNo, 2);
                                    notifyLessonDownloadStopped(lessonNo);
                                    break;
                                case UPDATE_ERROR:
                                    markLessonStatus(lessonNo, 5);
                                    notifyLessonDownloadStopped(lessonNo);
                                    break;
                                // Progress 100 is written before status 3, so
                                // updateDownloadProgress cannot set status 1 afterwards.
                                case UPDATE_OK:
                                    updateDownloadProgress(lessonNo, 100);
                                    markLessonStatus(lessonNo, 3);
                                    notifyLessonDownloaded(lessonNo);
                                    break;
                                case UPDATE_PROGRESS:
                                    int percent = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                                    updateDownloadProgress(lessonNo, percent);
                                    break;
                                case UPDATE_WAIT:
                                    markLessonStatus(lessonNo, 4);
                                    notifyLessonDownloading(lessonNo);
                                    break;
                            }

                            // Runs for every action from this course, including unrecognized ones.
                            refreshDownloadUi(lessonNo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the cover from the app's stored data off the main thread; on a miss it falls back to a
     * network fetch through Volley.
     */
    class LoadBlurImageTask extends AsyncTask<String, Void, Bitmap> {

        private final String cacheKey;
        private final String url;

        public LoadBlurImageTask(String cacheKey, String url) {
            super();
            this.cacheKey = cacheKey;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The varargs parameters are ignored; the key passed to the constructor is used.
            return MyApplication.instance.dataManager.getBitmap(cacheKey);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, so the memory cache, callback and blur start
            // are updated there.
            if (bitmap != null) {
                MyApplication.instance.serviceHelper.putBitmap(cacheKey, bitmap);

                if (backgroundCallback != null) {
                    backgroundCallback.onCoverLoaded(bitmap);
                }
                setBlurBitmap(bitmap);
            } else {
                fetchBitmap(url, cacheKey);
            }
        }

        /**
         * Volley delivers both listeners on the main thread; a successful image takes the same
         * path as a stored one.
         */
        private void fetchBitmap(String url, final String cacheKey) {
            ImageRequest request = new ImageRequest(
                    url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (response != null) {
                                MyApplication.instance.serviceHelper.putBitmap(cacheKey, response);

                                if (backgroundCallback != null) {
                                    backgroundCallback.onCoverLoaded(response);
                                }

                                setBlurBitmap(response);
                            }
                        }
                    },
                    0, 0,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showDefaultBackground();
                        }
                    }
            );
            MyApplication.instance.requestQueue.add(request);
        }
    }

    /**
     * Blurs the cover on the thread pool and shows the result on the main thread.
     */
    class BlurBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return blur(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBlur(bitmap);
        }

        protected Bitmap blur(Bitmap... params) {
            return BlurUtil.blur(params[0], 3, 2);
        }

        protected void applyBlur(Bitmap result) {
            if (result != null) {
                // Kept in the task holder so loadBlurBackground can reuse it after recreation
                // instead of blurring again.
                getTaskHolder().setBlurBitmap(result);
                blurView.setImageBitmap(result);
            }
        }

    }
}
