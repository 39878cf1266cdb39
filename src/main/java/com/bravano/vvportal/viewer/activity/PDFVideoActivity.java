/*
 * Runs a full-screen landscape video player that reuses a video view held on the application
 * object, with a control-bar fragment, optional subtitles, a cover image and the media's download
 * status. onCreate reads playback state from the saved bundle or the intent, attaches a
 * task-holder fragment and the control fragment, then initVideo mounts the shared view, sets its
 * source when launched from a link, and starts subtitle loading and a background read of the file
 * status. Handler-posted runnables drive the 5-second toolbar auto-hide and a 500 ms progress
 * poll, while subtitle download, parse and match run as AsyncTasks whose results come back through
 * listener callbacks. Download broadcasts update fileStatus, and leaving through back hands
 * position, play state and toolbar visibility to MediaControlController.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.helper.course.FragmentTransactions;
import com.bravano.vvportal.callback.LessonEventListener;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.fragment.VideoControlFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaControlController;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask;
import com.bravano.vvportal.viewer.video.SubtitleFileLoadTask;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, DownloadTask.SubtitleDownloadListener, LessonEventListener,
        VideoControlFragment.VideoControlListener, SubtitleLoadTask.SubtitleLoadListener,
        SubtitleFileLoadTask.SubtitleTaskListener, FullScreenVideoView.FullScreenGestureListener {
    /**
     * Seek bar range read from resources; positions in milliseconds are converted to and from this
     * scale with CourseActivityLauncher.convertProgress.
     */
    public int seekBarMax;
    /**
     * Fragment found or added under the tag "frag_viewer_data_video"; it stores the running
     * subtitle tasks so a recreated activity can reattach itself to them in
     * onRestoreInstanceState.
     */
    private TaskHolder dataFragment;
    private FragmentManager fragmentManager;
    /**
     * Not created here: taken from MyApplication.instance.cachedView in initVideo and removed from
     * the container on exit or destroy, because a view can have only one parent at a time.
     */
    private FullScreenVideoView videoView;
    private VideoControlFragment controlFragment;
    /**
     * Kept as one instance so handler.removeCallbacks can cancel a pending hide before a new one
     * is posted.
     */
    private HideToolbarTask hideToolbarTask;
    /**
     * Kept as one instance so startProgressUpdates and stopProgressUpdates can cancel it; it
     * reposts itself while running.
     */
    private ProgressUpdater progressUpdater;
    private SubtitleFileLoadTask subtitleLoadTask;
    private DownloadTask subtitleDownloadTask;
    /**
     * At most one status read runs at a time; loadFileStatus cancels the previous one before
     * starting another.
     */
    private LoadStatusTask loadStatusTask;

    private RelativeLayout videoContainer;
    private TextView subtitleText;
    private View subtitleLayout;
    /**
     * Package-private because CoverLoadSuccessListener, a static nested class, reaches it through
     * the activity reference.
     */
    ImageView coverImage;
    private Handler handler;
    /**
     * Cached thread pool used only for subtitle matching; shut down in onDestroy.
     */
    private ExecutorService executor;

    // 1: playing, 2: paused
    private int playState;
    /**
     * Last known playback position in milliseconds, written from the player, a seek, or a progress
     * callback; a player reading of 0 never overwrites it.
     */
    private int currentPosition;
    /**
     * Download state shown by the control bar: 1 when a download starts, 2 when stopped, 3 when
     * finished, 4 while waiting, 5 on error and 0 otherwise, following the broadcast mapping in
     * DownloadStatusReceiver.
     */
    private int fileStatus;
    /**
     * Total length in milliseconds, set in onPrepared; it stays 0 until then, and several
     * conversions are skipped while it is 0.
     */
    public int duration;

    private boolean toolbarShown;
    /**
     * True only while animateSubtitle has lifted the subtitle for the toolbar, so hiding the
     * toolbar lowers it only in that case.
     */
    private boolean subtitleRaised;
    private boolean zoomEnabled;
    /**
     * Set by onPause when it interrupts playback, so onWindowFocusChanged resumes it once the
     * window has focus again.
     */
    private boolean restorePlay;
    /**
     * Initialised from the persisted AppMode setting and written back whenever the user toggles
     * subtitles.
     */
    public boolean subtitleShown;
    private boolean windowFocused;
    private boolean offlineRead;

    /**
     * Last seek bar value during a drag, in seekBarMax units; applied only when the drag ends in
     * onSeekEnd.
     */
    private int seekProgress;
    /**
     * Control button size in pixels; it is the distance the subtitle is lifted when the toolbar
     * appears.
     */
    private float controlSize;

    private DownloadStatusReceiver downloadReceiver;
    /**
     * Parsed subtitle cues; null until loaded, and kept across recreation in the saved bundle so
     * they need not be parsed again.
     */
    private ArrayList<SubtitleItem> subtitleList;

    private String subtitleUrl;
    private int hasSubtitle;
    private int bookId;
    private int mediaId;
    private int linkId;

    private String imageUrl;
    String imageLocalPath;
    private String localVideoPath;
    private String videoUrl;

    private boolean fromLink;

    /**
     * Order matters here: readArguments creates the handler, fragment manager and executor that
     * the later steps use, and bindViews must run before initVideo, which touches coverImage and
     * videoContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_video);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Registered before anything else so no status broadcast is missed; onDestroy unregisters
        // it.
        registerDownloadReceiver();

        readArguments(savedInstanceState);

        initDataFragment();

        initControlFragment();

        bindViews();

        initVideo();

        // The 500 ms delay lets the layout and fragments settle before the toolbar is shown and,
        // while playing, its auto-hide is armed.
        handler.postDelayed(new ToolbarShowRunnable(this), 500L);
    }

    /**
     * The cover comes from the local file when that file exists, otherwise it is fetched from
     * imageUrl; with no local path set, no cover is loaded at all.
     */
    private void initVideo() {
        if (!TextUtils.isEmpty(imageLocalPath)) {
            File file = new File(imageLocalPath);
            if (file.exists()) {
                coverImage.setImageURI(Uri.fromFile(file));
            } else {
                loadCoverImage();
            }
        }

        // When playback is resuming or already has a position, the cover would hide the current
        // frame, so it is hidden at once.
        if (playState == 1 || currentPosition > 0) {
            coverImage.setVisibility(View.INVISIBLE);
        }

        videoView = (FullScreenVideoView) MyApplication.instance.cachedView;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
        // Added at index 0, so it is drawn beneath any other children of the container.
        videoContainer.addView(MyApplication.instance.cachedView, 0);

        videoView.setKeepScreenOn(true);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setGestureListener(this);
        videoView.setVideoSizeChangeListener(this);

        // Only a link launch sets a source; otherwise the shared view keeps whatever it was
        // already given. A local file is preferred when it exists, else the network URL is
        // streamed.
        if (fromLink) {
            if (!TextUtils.isEmpty(localVideoPath)) {
                if (new File(localVideoPath).exists()) {
                    videoView.setVideoPath(localVideoPath);
                } else {
                    videoView.setVideoURI(Uri.parse(videoUrl));
                }
            } else {
                videoView.setVideoURI(Uri.parse(videoUrl));
            }
        }

        refreshControlStatus();
        loadSubtitle();
        loadFileStatus();

        // Arms the toolbar auto-hide and refreshes the download view once the control fragment is
        // in place.
        handler.postDelayed(new ControlsHideRunnable(this), 500L);
    }

    private void refreshControl() {
        if (null != controlFragment)
            controlFragment.refreshDownloadView();
    }

    /**
     * Clamps and truncates the percentage: 99.7 shows "99%", and 120 shows "100%".
     */
    private void setDownloadProgress(float progress) {
        if (controlFragment != null) {
            if (progress > 100f) {
                progress = 100f;
            }
            controlFragment.setDownloadProgressText(String.format("%d%%", (int) progress));
        }
    }

    private void refreshControlStatus() {
        if (null != controlFragment)
            controlFragment.setFileStatus(fileStatus);
    }

    /**
     * Looking the holder up by tag lets a recreated activity reuse the previous one, together with
     * the tasks it stores, instead of adding a second.
     */
    private void initDataFragment() {
        dataFragment = (TaskHolder) fragmentManager.findFragmentByTag("frag_viewer_data_video");
        if (null == dataFragment) {
            dataFragment = new TaskHolder();
            fragmentManager.beginTransaction().add(dataFragment, "frag_viewer_data_video").commit();
        }
    }

    public TaskHolder getDataFragment() {
        return dataFragment;
    }

    private void bindViews() {
        videoContainer = (RelativeLayout) findViewById(R.id.pdf_video);
        subtitleText = (TextView) findViewById(R.id.tv_video_subtitle);
        subtitleLayout = findViewById(R.id.rl_video_subtitle);
        coverImage = (ImageView) findViewById(R.id.iv_video_first_image);
    }

    /**
     * Runs after onCreate on recreation; tasks started by the previous instance were detached in
     * its onDestroy, so this instance becomes their listener here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        subtitleLoadTask = getDataFragment().getSubtitleLoadTask();
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(this);
        }

        subtitleDownloadTask = getDataFragment().getDownloadTask();
        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.setListener(this);
        }
    }

    /**
     * Each key written here is read back in readArguments when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_TOOLBAR_SHOW", toolbarShown);
        outState.putInt("KEY_CURRENT_POSITION", currentPosition);
        outState.putInt("KEY_FILE_STATUS", fileStatus);
        outState.putInt("KEY_PLAY_STATE", playState);
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitleList);
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", restorePlay);
        outState.putInt("KEY_DURATION", duration);
    }

    /**
     * Besides reading arguments, this creates the helpers used later, so it must run before any
     * step that posts to the handler or executor.
     */
    private void readArguments(Bundle savedInstanceState) {
        subtitleShown = AppMode.isSubtitleEnabled();
        fragmentManager = getFragmentManager();
        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        controlSize = getResources().getDimension(R.dimen.btn_video_ctrl_size);
        handler = new Handler();
        hideToolbarTask = new HideToolbarTask();
        progressUpdater = new ProgressUpdater();
        executor = Executors.newCachedThreadPool();

        Intent intent = getIntent();
        hasSubtitle = intent.getIntExtra("KEY_HAS_SUBTITLE", 0);
        subtitleUrl = intent.getStringExtra("KEY_SUBTITLE_URL");
        bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
        offlineRead = intent.getBooleanExtra("KEY_OFFLINE_READ", false);
        mediaId = intent.getIntExtra("KEY_MEDIA_ID", -1);
        linkId = intent.getIntExtra("KEY_LINK_ID", -1);
        imageUrl = intent.getStringExtra("KEY_IMAGE_URL");
        imageLocalPath = intent.getStringExtra("KEY_IMAGE_LOCAL_PATH");
        zoomEnabled = intent.getBooleanExtra("KEY_PDF_VIDEO_ZOOM", false);

        fromLink = intent.getBooleanExtra("KEY_VIDEO_IS_FROM_LINK", false);
        localVideoPath = intent.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        videoUrl = intent.getStringExtra("KEY_VIDEO_NTE_PATH");

        // A saved bundle takes precedence over the intent; only the bundle restores restorePlay
        // and duration, and a fresh launch starts paused (2) at position 0 with status 0 unless
        // the intent says otherwise.
        if (savedInstanceState != null) {
            toolbarShown = savedInstanceState.getBoolean("KEY_TOOLBAR_SHOW", true);
            subtitleList = (ArrayList<SubtitleItem>) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");

            playState = savedInstanceState.getInt("KEY_PLAY_STATE", 2);
            currentPosition = savedInstanceState.getInt("KEY_CURRENT_POSITION", 0);
            fileStatus = savedInstanceState.getInt("KEY_FILE_STATUS", 0);
            restorePlay = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            duration = savedInstanceState.getInt("KEY_DURATION");
        } else {
            toolbarShown = true;
            subtitleList = null;

            playState = intent.getIntExtra("KEY_PLAY_STATE", 2);
            currentPosition = intent.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0);
            fileStatus = intent.getIntExtra("KEY_FILE_STATUS", 0);
        }
    }

    /**
     * A fragment left from an earlier instance is reused rather than added again; the listener is
     * set in both cases so its callbacks reach this instance.
     */
    private void initControlFragment() {
        controlFragment = CourseActivityLauncher.findVideoControlFragment(fragmentManager);
        FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager);
        if (controlFragment == null) {
            controlFragment = VideoControlFragment.newInstance(true, zoomEnabled);
            CourseActivityLauncher.addVideoControlFragment(transaction, controlFragment);
        }
        controlFragment.setListener(this);
    }

    private void hideToolbar() {
        if (controlFragment != null) {
            toolbarShown = false;
            // commitAllowingStateLoss keeps a hide fired by a delayed callback after the state was
            // saved from throwing.
            FragmentTransactions.beginTransaction(fragmentManager).hide(controlFragment).commitAllowingStateLoss();
            animateSubtitle(false);
        }
    }

    private void showToolbar() {
        if (controlFragment != null) {
            toolbarShown = true;
            FragmentTransactions.beginTransaction(fragmentManager).show(controlFragment).commitAllowingStateLoss();
            animateSubtitle(true);
        }
    }

    /**
     * When the toolbar shows and the subtitle's bottom lies within controlSize of the screen
     * bottom, or the layout is not measured yet (bottom 0), the subtitle slides up by controlSize
     * so the bar does not cover it. subtitleRaised records that it was moved, so hiding moves it
     * back only in that case.
     */
    private void animateSubtitle(boolean toolbarShowing) {
        int bottom = subtitleLayout.getBottom();
        // Example: screen height 1080 and subtitle bottom 1000 give diff 80; with controlSize 120
        // the subtitle is lifted, since 80 < 120.
        int diff = ScreenMetricsUtil.getScreenHeight() - bottom;
        if (toolbarShowing) {
            if (bottom == 0 || diff < controlSize) {
                float startY = subtitleLayout.getTranslationY();
                // The animation starts from the current translation, so a subtitle still moving is
                // not made to jump.
                ObjectAnimator.ofFloat(subtitleLayout, "translationY",
                        startY, -controlSize).setDuration(300L).start();
                subtitleRaised = true;
            }
        } else {
            if (subtitleRaised) {
                animateSubtitleBack();
                subtitleRaised = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * With fragments on the back stack, back pops one of them; only an empty stack leaves the
     * player and tears it down.
     */
    private void handleBack() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            superBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the default back handling first and then releases the player state, so state is saved
     * before the views go away.
     */
    private void superBack() {
        super.onBackPressed();
        exitPlayer();
    }

    private void exitPlayer() {
        // The player's own position is read first, as in onPause, since playback moves it.
        int time = videoView.getCurrentPosition();
        if (time != 0) {
            currentPosition = time;
        }

        // Detaching the shared view and clearing its listeners keeps it from calling into this
        // activity once it is shown by another screen.
        videoContainer.removeView(videoView);
        clearVideoListeners();

        // Hands the final play state, position and toolbar visibility to the shared controller so
        // the next screen can pick them up.
        MediaControlController.getInstance().saveState(playState, linkId, currentPosition, toolbarShown);

        // Running subtitle tasks are cancelled and cleared from the holder so a later instance
        // does not reattach to them.
        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.cancel(true);
            clearSubtitleDownloadTask();
        }

        if (subtitleLoadTask != null) {
            subtitleLoadTask.cancel(true);
            clearSubtitleLoadTask();
        }
        BookCacheCleaner.clearCache(bookId);
    }

    private void clearVideoListeners() {
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setGestureListener(null);
        videoView.setVideoSizeChangeListener(null);
    }

    /**
     * A reading of 0 is ignored so a stored position survives; when playing, playback is paused
     * and restorePlay set so it resumes on the next focus gain; polling stops either way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        int time = videoView.getCurrentPosition();
        if (time != 0) {
            currentPosition = time;
        }

        if (playState == 1) {
            restorePlay = true;
            pauseVideo();
            updatePlayButton();
        }
        stopProgressUpdates();
    }

    /**
     * Seeking back to the stored position restores the frame after the view was paused; progress
     * polling restarts here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtil.setFullScreen(getWindow().getDecorView());

        if (currentPosition != 0) {
            videoView.seekTo(currentPosition);
        }
        startProgressUpdates();
    }

    /**
     * Playback starts only with window focus: the first branch covers a launch or restore in play
     * state 1, the second resumes playback that onPause interrupted.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;

        if (playState == 1 && windowFocused) {
            coverImage.setVisibility(View.INVISIBLE);
            videoView.start();
        }

        if (restorePlay && windowFocused) {
            restorePlay = false;
            playVideo();
            updatePlayButton();
        }
    }

    @Override
    public void onBackClick() {
        handleBack();
    }

    /**
     * The toggle is followed by resetHideTimer, which updates the button and restarts the 5-second
     * hide countdown.
     */
    @Override
    public void onPlayPauseClick() {
        if (playState == 1)
            pauseVideo();
        else
            playVideo();

        resetHideTimer();
    }

    private void pauseVideo() {
        videoView.pause();
        playState = 2;
        stopProgressUpdates();
    }

    /**
     * At the end of the video (position equal to duration, e.g. 60000 of 60000 ms) play rewinds to
     * 0 first; polling is restarted for the new playback.
     */
    private void playVideo() {
        coverImage.setVisibility(View.INVISIBLE);
        videoView.start();
        if (currentPosition == duration) {
            restartVideo();
        }
        playState = 1;
        startProgressUpdates();
    }

    /**
     * Clears the stored position as well as the player's, so later resumes and progress polls do
     * not fall back to the end.
     */
    private void restartVideo() {
        currentPosition = 0;
        videoView.seekTo(0);
        controlFragment.resetProgress();
    }

    /**
     * Any user action goes through here, so the toolbar stays up for 5 seconds after the last
     * interaction.
     */
    private void resetHideTimer() {
        updatePlayButton();
        scheduleHideToolbar(false);
    }

    /**
     * Cancels a pending hide; unless cancelOnly is set, the hide is posted again after 5 seconds.
     */
    private void scheduleHideToolbar(boolean cancelOnly) {
        handler.removeCallbacks(hideToolbarTask);
        if (!cancelOnly) {
            handler.postDelayed(hideToolbarTask, 5000L);
        }
    }

    /**
     * Mirrors playState on the control bar; every value other than 1 shows the paused state.
     */
    private void updatePlayButton() {
        if (playState == 1) {
            controlFragment.showPlayingState();
        } else {
            controlFragment.showPausedState();
        }
    }

    /**
     * Toggling persists the choice through AppMode; turning subtitles on also triggers loading,
     * because they may not have been fetched yet.
     */
    @Override
    public void onSubtitleClick() {
        if (subtitleShown) {
            subtitleShown = false;
            controlFragment.showSubtitleOff();
            hideSubtitle();
        } else {
            subtitleShown = true;
            controlFragment.showSubtitleOn();
            showSubtitle();
            loadSubtitle();
        }

        AppMode.setSubtitleEnabled(subtitleShown);

        resetHideTimer();
    }

    /**
     * The button is hidden unless a URL exists and hasSubtitle is 1. When shown, loaded cues are
     * matched at once; otherwise the file is parsed if present or downloaded first, and
     * onDownloadSuccess then starts the parse.
     */
    final void loadSubtitle() {
        if (TextUtils.isEmpty(subtitleUrl) || hasSubtitle != 1) {
            controlFragment.hideSubtitleButton();
            return;
        }
        controlFragment.showSubtitleButton();
        if (subtitleShown) {
            if (subtitleList != null && !subtitleList.isEmpty()) {
                findCurrentSubtitle();
            } else {
                try {
                    File file = FileUtil.getSubtitleFile(bookId, subtitleUrl);
                    // A null file falls through to the parse branch, like an existing one.
                    if (file != null && !file.exists()) {
                        // The subtitle file is not on disk yet: download it first
                        if (subtitleDownloadTask == null) {
                            subtitleDownloadTask = (DownloadTask) new DownloadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.threadPool);
                            getDataFragment().setDownloadTask(subtitleDownloadTask);
                        }
                    } else {
                        if (subtitleLoadTask == null) {
                            subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.threadPool);
                            getDataFragment().setSubtitleLoadTask(subtitleLoadTask);
                        }
                    }
                } catch (BookException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    final void hideSubtitle() {
        subtitleLayout.setVisibility(View.INVISIBLE);
    }

    final void showSubtitle() {
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The pending hide is cancelled so the toolbar cannot vanish under the user's finger during a
     * drag.
     */
    @Override
    public void onSeekStart() {
        cancelHideToolbar();
    }

    /**
     * The seek is skipped while duration is still 0 (not prepared); when playing, playVideo
     * restarts polling after the jump.
     */
    @Override
    public void onSeekEnd() {
        scheduleHideToolbar(false);

        if (duration != 0) {
            // Converts the drag value from seek bar units into a playback position, passing the
            // two ranges in the opposite order to the polling conversion.
            currentPosition = CourseActivityLauncher.convertProgress(seekProgress, seekBarMax, duration);
            videoView.seekTo(currentPosition);
        }

        if (playState == 1) {
            playVideo();
        }
    }

    @Override
    public void onSeekProgressChanged(int progress) {
        seekProgress = progress;
    }

    /**
     * Called for each progress change, so every update starts a new subtitle match for the new
     * position.
     */
    @Override
    public void onProgressUpdated(int progress, boolean fromUser) {
        currentPosition = CourseActivityLauncher.convertProgress(progress, seekBarMax, duration);
        findCurrentSubtitle();
    }

    @Override
    public void onExitClick() {
        superBack();
    }

    /**
     * Toggles between downloading (1) and stopped (2); the status is then updated further by the
     * download broadcasts.
     */
    @Override
    public void onDownloadClick() {
        if (fileStatus == 1) {
            fileStatus = 2;
            DownloadManager.getInstance().stopDownload(bookId, mediaId);
        } else {
            fileStatus = 1;
            DownloadManager.getInstance().startDownload(bookId, offlineRead, mediaId);
            refreshControl();
        }

        refreshControlStatus();
    }

    @Override
    public void onSubtitleTap() {

    }

    @Override
    public void onSubtitleLongTap() {

    }

    /**
     * A hide is always rescheduled, even right after hiding; a second hide of a hidden fragment
     * only repeats the state.
     */
    @Override
    public void onSingleTap() {
        toggleToolbar();
        scheduleHideToolbar(false);
    }

    /**
     * Returns the visibility after the toggle.
     */
    private boolean toggleToolbar() {
        if (toolbarShown) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarShown;
    }

    /**
     * Rewinding after pausing leaves the player at 0 so the next play starts from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        pauseVideo();
        updatePlayButton();
        restartVideo();
    }

    /**
     * Duration becomes known here; the saved position is shown on the bar, and playback resumes
     * only when a position exists, the window is focused and the state is playing; otherwise
     * onWindowFocusChanged starts it.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        duration = videoView.getDuration();
        int progress = CourseActivityLauncher.convertProgress(currentPosition, duration, seekBarMax);
        controlFragment.setProgress(progress);
        if (currentPosition != 0 && windowFocused && playState == 1) {
            videoView.seekTo(currentPosition);
            playVideo();
        }
        resetHideTimer();
        updateDuration();
        startProgressUpdates();
    }

    private void updateDuration() {
        controlFragment.setDuration(videoView.getDuration());
    }

    /**
     * Removing the updater first keeps a single pending poll, so repeated starts do not speed up
     * polling.
     */
    private void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 500L);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private void cancelHideToolbar() {
        handler.removeCallbacks(hideToolbarTask);
    }

    @Override
    public void onDownloadFailed(int bookId, String subtitleUrl) {
        clearSubtitleDownloadTask();
    }

    /**
     * A parse is started only if subtitles are still enabled and the finished download is for the
     * current URL.
     */
    @Override
    public void onDownloadSuccess(int bookId, String subtitleUrl) {
        clearSubtitleDownloadTask();

        if (TextUtils.isEmpty(this.subtitleUrl) || this.hasSubtitle != 1) {
            return;
        }
        if (this.subtitleUrl.equals(subtitleUrl)) {
            subtitleLoadTask = (SubtitleFileLoadTask) new SubtitleFileLoadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.threadPool);
            getDataFragment().setSubtitleLoadTask(subtitleLoadTask);
        }
    }

    /**
     * Results for another book or URL, and empty lists, are dropped; otherwise the cues are stored
     * and matched to the current position.
     */
    @Override
    public void onSubtitlesLoaded(int bookId, String subtitleUrl, ArrayList<SubtitleItem> subtitleList) {
        clearSubtitleLoadTask();
        if (TextUtils.isEmpty(this.subtitleUrl) || this.hasSubtitle != 1 || bookId != this.bookId) {
            return;
        }
        if (this.subtitleUrl.equals(subtitleUrl) && (subtitleList != null && !subtitleList.isEmpty())) {
            this.subtitleList = subtitleList;
            findCurrentSubtitle();
        }
    }

    private void clearSubtitleLoadTask() {
        getDataFragment().setSubtitleLoadTask(null);
        subtitleLoadTask = null;
    }

    private void clearSubtitleDownloadTask() {
        getDataFragment().setDownloadTask(null);
        subtitleDownloadTask = null;
    }

    /**
     * The subtitle rests at an offset of minus the video's top; with the toolbar up it jumps there
     * and animateSubtitle may lift it further, otherwise it animates from 0 over 300 ms.
     */
    @Override
    public void onVideoSizeChanged() {
        float videoTop = videoView.getY();
        if (toolbarShown) {
            subtitleLayout.setTranslationY(-videoTop);
            animateSubtitle(true);
        } else {
            ObjectAnimator.ofFloat(subtitleLayout, "translationY",
                    0f, -videoTop).setDuration(300L).start();
        }
    }

    /**
     * Returns to the same resting offset set in onVideoSizeChanged rather than to 0, so the
     * subtitle stays aligned with the video.
     */
    private void animateSubtitleBack() {
        float videoTop = videoView.getY();
        ObjectAnimator.ofFloat(subtitleLayout, "translationY",
                subtitleLayout.getTranslationY(), -videoTop).setDuration(300L).start();
    }

    private void findCurrentSubtitle() {
        if (!subtitleShown || TextUtils.isEmpty(subtitleUrl) || hasSubtitle == 0) {
            return;
        }
        // Matching runs on this activity's own thread pool; the result comes back through
        // onSubtitleFound.
        new SubtitleLoadTask(subtitleList, currentPosition, this).executeOnExecutor(executor);
    }

    @Override
    public void onSubtitleFound(SubtitleItem item) {
        showSubtitleText(item);
    }

    /**
     * A null item clears the text, so gaps between cues show nothing.
     */
    private void showSubtitleText(SubtitleItem item) {
        if (item != null) {
            subtitleText.setText(item.text);
        } else {
            subtitleText.setText("");
        }
    }

    /**
     * Listens to seven download actions; the registration is undone in onDestroy.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadStatusReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lesson_download_wait");
        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("download_stop");
        intentFilter.addAction("lesson_download_error");
        intentFilter.addAction("lesson_download_ok");

        ReceiverUtil.registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Progress and per-media events are filtered by both book and media id; "download_stop" is
     * matched on the book id alone and leaves a finished status (3) unchanged.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int eventBookId = intent.getIntExtra("KEY_BOOK_ID", -1);
            int eventMediaId = intent.getIntExtra("KEY_MEDIA_ID", -1);

            if ("lesson_download_update_progress".equals(action)) {
                if (eventBookId == bookId && eventMediaId == mediaId) {
                    float percent = intent.getFloatExtra("KEY_SINGLE_VIDEO_PROGRESS", 0.0f);
                    setDownloadProgress(percent);
                }
            } else if ("download_stop".equals(action)) {
                int downloadId = intent.getIntExtra("key_download_id", -1);
                if (downloadId == bookId) {
                    if (fileStatus != 3) {
                        fileStatus = 2;
                        refreshControlStatus();
                    }
                }
            } else {
                if (eventBookId == bookId && eventMediaId == mediaId) {
                    int actionCode = -1;
                    switch (action) {
                        case "lesson_download_wait":
                            actionCode = 0;
                            break;
                        case "lesson_download_start":
                            actionCode = 1;
                            break;
                        case "lesson_download_stop":
                            actionCode = 2;
                            break;
                        case "lesson_download_error":
                            actionCode = 3;
                            break;
                        case "lesson_download_ok":
                            actionCode = 4;
                            break;
                    }

                    // Map the broadcast action to the file status shown by the control bar
                    switch (actionCode) {
                        case 0:
                            fileStatus = 4;
                            break;
                        case 1:
                            fileStatus = 1;
                            break;
                        case 2:
                            fileStatus = 2;
                            break;
                        case 3:
                            fileStatus = 5;
                            break;
                        case 4:
                            fileStatus = 3;
                            // A finished download also forces the label to 100%, since the last
                            // progress broadcast may have stopped below it.
                            setDownloadProgress(100f);
                            break;
                        default:
                            fileStatus = 0;
                            break;
                    }
                    refreshControlStatus();
                }
            }
        }
    }

    private void cancelLoadStatus() {
        if (loadStatusTask != null) {
            loadStatusTask.cancel(true);
            loadStatusTask = null;
        }
    }

    /**
     * Reads the stored status off the main thread and then refreshes the control bar with it.
     */
    private void loadFileStatus() {
        cancelLoadStatus();
        loadStatusTask = new LoadStatusTask();
        loadStatusTask.executeOnExecutor(MyApplication.instance.threadPool, new Void[0]);
    }

    /**
     * With max width and height 0, Volley decodes the image without downscaling; both listeners
     * hold only weak references so a pending request does not keep the activity alive.
     */
    private void loadCoverImage() {
        ImageRequest request = new ImageRequest(imageUrl, new CoverLoadSuccessListener(this), 0, 0,
                ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new CoverLoadErrorListener(this));
        MyApplication.instance.requestQueue.add(request);
    }

    /**
     * The bitmap is written on the app's thread pool and shown from the saved file afterwards;
     * with no path nothing is saved.
     */
    private void saveCoverBitmap(String localPath, Bitmap bitmap) {
        if (!TextUtils.isEmpty(localPath)) {
            MyApplication.instance.threadPool.execute(new CoverSaveTask(this, bitmap, localPath));
        }
    }

    /**
     * Removing all handler callbacks stops the progress poll, the hide timer and the delayed
     * runnables; the subtitle tasks stay in the holder but lose this listener, so a recreated
     * instance can reattach them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReceiverUtil.unregisterReceiver(downloadReceiver);
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();

        cancelLoadStatus();

        // On the back path exitPlayer has already detached the view, so it is removed only if it
        // still has a parent.
        if (videoView != null && videoView.getParent() != null) {
            videoContainer.removeView(videoView);
        }
        videoView = null;

        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(null);
        }
        if (subtitleDownloadTask != null) {
            subtitleDownloadTask.setListener(null);
        }
    }

    /**
     * Writes fileStatus directly from the background thread; on failure the error is logged and
     * the previous value stays.
     */
    private class LoadStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                fileStatus = LessonDataManager.getInstance().getFileStatus(bookId, mediaId);
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed activity's control bar is not touched.
            if (!isDestroyed()) {
                refreshControlStatus();
            }
        }
    }

    /**
     * Posted 500 ms after onCreate; it acts only while the activity is still alive.
     */
    private class ToolbarShowRunnable implements Runnable {

        private final WeakReference<PDFVideoActivity> weakRef;

        ToolbarShowRunnable(PDFVideoActivity activity) {
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            PDFVideoActivity activity = weakRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // After 500 ms the toolbar is made visible if it is not already; while playing, it
                // hides again 5 seconds later.
                if (toolbarShown) {
                    if (playState == 1) {
                        scheduleHideToolbar(false);
                    }
                } else {
                    toggleToolbar();
                    if (playState == 1) {
                        scheduleHideToolbar(false);
                    }
                }
            }
        }
    }

    /**
     * Starts the auto-hide countdown and refreshes the download view once the control fragment
     * exists.
     */
    private class ControlsHideRunnable implements Runnable {

        private final WeakReference<PDFVideoActivity> weakRef;

        ControlsHideRunnable(PDFVideoActivity activity) {
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            PDFVideoActivity activity = weakRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                resetHideTimer();
                refreshControl();
            }
        }
    }

    /**
     * Saves the fetched cover to disk, then shows it from that file on the UI thread; a failed
     * save is logged and leaves the cover unchanged.
     */
    private class CoverSaveTask implements Runnable {
        private WeakReference<PDFVideoActivity> weakRef;
        private Bitmap bitmap;
        private String path;

        CoverSaveTask(PDFVideoActivity activity, Bitmap bitmap, String localPath) {
            weakRef = new WeakReference<>(activity);
            this.bitmap = bitmap;
            this.path = localPath;
        }

        @Override
        public void run() {
            File coverFile = new File(path);
            boolean saved = false;
            try {
                FileUtil.saveBitmap(bitmap, coverFile);
                saved = true;
            } catch (IOException e) {
                AppLogger.logException(e);
            }

            final PDFVideoActivity activity = weakRef.get();
            if (saved && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(new LoadBitmapRunnable(coverFile));
            }
        }

        /**
         * Runs on the UI thread because it changes the ImageView.
         */
        private class LoadBitmapRunnable implements Runnable {
            private File file;

            LoadBitmapRunnable(File f) {
                this.file = f;
            }

            @Override
            public void run() {
                coverImage.setImageURI(Uri.fromFile(file));
            }
        }
    }

    /**
     * Logs the failure and, if the activity is alive, hands off to doOnBitmapNull.
     */
    private static class CoverLoadErrorListener implements com.android.volley.Response.ErrorListener {
        private final WeakReference<PDFVideoActivity> weakRef;

        CoverLoadErrorListener(PDFVideoActivity activity) {
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLogger.logException(error);
            PDFVideoActivity activity = weakRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.doOnBitmapNull();
            }
        }
    }

    /**
     * With a local path the bitmap is saved and later shown from the file; without one it is shown
     * directly, unless playback is running, when the cover is only hidden.
     */
    private static class CoverLoadSuccessListener implements com.android.volley.Response.Listener<Bitmap> {
        private final WeakReference<PDFVideoActivity> weakRef;

        CoverLoadSuccessListener(PDFVideoActivity activity) {
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(Bitmap response) {
            final PDFVideoActivity activity = weakRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (response != null) {
                    if (!TextUtils.isEmpty(activity.imageLocalPath)) {
                        activity.saveCoverBitmap(activity.imageLocalPath, response);
                    } else {
                        if (activity.playState == 1) {
                            activity.coverImage.setVisibility(View.INVISIBLE);
                        } else {
                            activity.coverImage.setImageBitmap(response);
                        }
                    }
                } else {
                    activity.doOnBitmapNull();
                }
            }
        }
    }

    private void doOnBitmapNull() {

    }

    /**
     * Posted with a 5-second delay by scheduleHideToolbar and cancelled by removeCallbacks.
     */
    class HideToolbarTask implements Runnable {

        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * Every 500 ms it pushes buffer and play progress to the control bar, and stops reposting once
     * both have reached seekBarMax; startProgressUpdates restarts it.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            int progress;
            // The buffer percentage is scaled by 1000, so 50% is passed to the control bar as
            // 50000.
            int buffer = videoView.getBufferPercentage() * 1000;
            controlFragment.setBufferProgress(buffer);

            int time = videoView.getCurrentPosition();
            // Before playback starts the player reports 0, so the stored position is shown
            // instead.
            if (time == 0) {
                time = currentPosition;
            }
            // Without a known duration the bar stays at 0 rather than converting against 0.
            if (duration != 0) {
                progress = CourseActivityLauncher.convertProgress(time, duration, seekBarMax);
            } else {
                progress = 0;
            }
            controlFragment.setProgress(progress);

            if (buffer < seekBarMax || progress < seekBarMax) {
                handler.postDelayed(this, 500L);
            }
        }
    }
}
