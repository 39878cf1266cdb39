/*
 * Shows the multimedia service's MediaPlayer on a SurfaceView, together with an auto-hiding
 * control bar, a subtitle line, a state label and a fullscreen toggle. The player is reached
 * through the hosting MultimediaActivity's service field. The display is attached whenever both a
 * surface and a player exist: in surfaceCreated, and again in prepare, since the player may have
 * been recreated. The Handler runs the delayed hides of the controls and the state label, and
 * onDestroyView drops them. Playback actions go back to the activity, while player info and
 * readiness go out through VideoCallback.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.callback.PlayerCallback;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.ecnup.afIkuh2.R;

/**
 * 多媒体课程的视频画面：把MultimediaService的播放器接到SurfaceView上，
 * 带播放控制条、字幕行、字幕开关、全屏切换和下载/缓冲状态
 */
public class VideoFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener {

    public interface VideoCallback extends PlayerCallback {
        /** 画面已接到播放器上 */
        void onVideoViewReady();

        /** 字幕开关变了，需要重新载入当前课时的字幕 */
        void onLessonRefresh();
    }

    /**
     * Read by refreshSubtitleView and flipped by the subtitle button; public so the host can read
     * or set it.
     */
    public boolean subtitleEnabled = true;

    private VideoCallback callback;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private View controls;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView totalTimeView;
    private TextView subtitleView;
    private TextView subtitleButton;
    private TextView stateView;
    /**
     * Both start at 1 so applySize does not divide by zero before setVideoSize is called.
     */
    private int videoWidth = 1;
    private int videoHeight = 1;

    private final Handler handler = new Handler();
    private final Runnable hideControls = () -> setControlsVisible(false);
    /**
     * Each Runnable is removed before it is posted again, so only the latest pending hide of each
     * kind runs.
     */
    private final Runnable hideState = () -> stateView.setVisibility(View.GONE);

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    public void setCallback(VideoCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_video, container, false);
        surfaceView = (SurfaceView) view.findViewById(R.id.sv_video);
        controls = view.findViewById(R.id.ll_video_controls);
        playButton = (ImageView) view.findViewById(R.id.btn_video_play);
        seekBar = (SeekBar) view.findViewById(R.id.sb_video);
        curTimeView = (TextView) view.findViewById(R.id.tv_video_cur_time);
        totalTimeView = (TextView) view.findViewById(R.id.tv_video_total_time);
        subtitleView = (TextView) view.findViewById(R.id.tv_video_subtitle);
        subtitleButton = (TextView) view.findViewById(R.id.btn_video_subtitle);
        stateView = (TextView) view.findViewById(R.id.tv_video_state);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        view.findViewById(R.id.btn_video_zoom).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Sets the subtitle line's first visibility from subtitleEnabled and the button's layout
        // visibility.
        refreshSubtitleView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending hides so they do not touch views that are gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Null once detached; attachDisplay, surfaceDestroyed, updatePlayState and pause check for
     * this.
     */
    private MultimediaActivity host() {
        return (MultimediaActivity) getActivity();
    }

    /** 为当前课时准备画面：接到服务当前的播放器上（播放器可能重建过），并让界面载入它的字幕 */
    public void prepare() {
        attachDisplay();
        if (callback != null)
            callback.onLessonRefresh();
    }

    private void attachDisplay() {
        MultimediaActivity activity = host();
        // If any piece is missing, this does nothing; whichever of surfaceCreated or prepare comes
        // last completes the attachment.
        if (holder == null || activity == null || activity.service == null || activity.service.getMediaPlayer() == null)
            return;
        try {
            activity.service.getMediaPlayer().setDisplay(holder);
            activity.service.getMediaPlayer().setOnInfoListener(this);
        } catch (RuntimeException e) {
            if (callback != null)
                callback.onPlaybackError();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        attachDisplay();
        if (callback != null)
            callback.onVideoViewReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared first so a later prepare does not attach a destroyed surface.
        holder = null;
        MultimediaActivity activity = host();
        if (activity != null && activity.service != null && activity.service.getMediaPlayer() != null) {
            try {
                // Detaches the display so the player no longer holds the destroyed surface.
                activity.service.getMediaPlayer().setDisplay(null);
            } catch (RuntimeException e) {
                // 播放器已释放
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (callback != null)
            callback.onVideoInfo(what, extra);
        // Returning false reports the info as not handled.
        return false;
    }

    /** 按视频宽高比放进本页面（宽高都不为0） */
    public void setVideoSize(int width, int height) {
        // Stored even before layout; onZoomChanged applies the size again after rotation.
        videoWidth = width;
        videoHeight = height;
        applySize();
    }

    private void applySize() {
        View view = getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
            return;
        int w = view.getWidth();
        // Fits the width first, then the height if the result is too tall; the long cast keeps the
        // product from overflowing int. Example: a 1080x1920 view with 1920x1080 video gives h =
        // 1080*1080/1920 = 607, which fits. A 1920x1080 view with 640x480 video gives h = 1440 >
        // 1080, so h = 1080 and w = 1080*640/480 = 1440.
        int h = (int) ((long) w * videoHeight / videoWidth);
        if (h > view.getHeight()) {
            h = view.getHeight();
            w = (int) ((long) h * videoWidth / videoHeight);
        }
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(w, h, android.view.Gravity.CENTER));
    }

    /** 全屏切换后按新的大小重新摆放 */
    public void onZoomChanged() {
        // Posting waits for the layout pass after the change, so getWidth and getHeight report the
        // new size.
        getView().post(this::applySize);
    }

    public void bindLesson(LessonData lesson, int position, int progress) {
        // Resets the screen for a new lesson; position is in milliseconds, progress on the
        // seek-bar scale, and the buffer and subtitle line are cleared.
        setTotalTime(lesson.duration);
        setCurrentTime(position);
        setPlayProgress(progress);
        setBufferProgress(0);
        showSubtitle(null);
    }

    public void setCurrentTime(int ms) {
        CourseActivityLauncher.setTimeText(curTimeView, ms);
    }

    public void setTotalTime(int ms) {
        CourseActivityLauncher.setTimeText(totalTimeView, ms);
    }

    public void setPlayProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setBufferProgress(int progress) {
        seekBar.setSecondaryProgress(progress);
    }

    public void updatePlayState() {
        MultimediaActivity activity = host();
        boolean playing = activity != null && activity.service != null && activity.service.isPlaying();
        playButton.setImageResource(playing ? R.mipmap.btn_multimedia_pause : R.mipmap.btn_multimedia_play);
    }

    public void showControls() {
        updatePlayState();
        setControlsVisible(true);
        // Hides after 3 seconds; setControlsVisible has already removed any earlier pending hide,
        // so the timer restarts.
        handler.postDelayed(hideControls, 3000);
    }

    public void setControlsVisible(boolean visible) {
        // Every visibility change cancels a pending auto-hide; only showControls schedules a new
        // one.
        handler.removeCallbacks(hideControls);
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 暂停正在播放的视频 */
    public void pause() {
        MultimediaActivity activity = host();
        if (activity != null && activity.service != null && activity.service.isPlaying())
            activity.service.pausePlayback();
    }

    /** null时清空字幕行 */
    public void showSubtitle(SubtitleItem item) {
        subtitleView.setText(item == null ? "" : item.text);
    }

    public void showSubtitleButton() {
        subtitleButton.setVisibility(View.VISIBLE);
    }

    public void hideSubtitleButton() {
        subtitleButton.setVisibility(View.GONE);
    }

    /** 字幕行只在课时有字幕且开关打开时显示 */
    public void refreshSubtitleView() {
        // The button's visibility marks whether the lesson has subtitles, set by
        // showSubtitleButton and hideSubtitleButton.
        boolean show = subtitleEnabled && subtitleButton.getVisibility() == View.VISIBLE;
        subtitleView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The two colour constants mark the switch as on and off.
        subtitleButton.setTextColor(subtitleEnabled ? 0xFFFFEB3B : 0xFF9E9E9E);
    }

    /** MediaPlayer的info：缓冲开始时显示提示，结束时隐藏 */
    public void updateVideoInfo(int what, int extra) {
        // Other info codes are ignored here.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showState(R.string.mm_buffering);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            stateView.setVisibility(View.GONE);
        }
    }

    public void onLessonDownloading() {
        showState(R.string.mm_downloading);
    }

    public void onLessonDownloaded() {
        showState(R.string.mm_downloaded);
    }

    public void onLessonDownloadStopped() {
        stateView.setVisibility(View.GONE);
    }

    /** 下载状态提示在最后一条下载消息之后3秒隐藏 */
    public void refreshDownloadState() {
        // Each call pushes the hide back, so the label disappears 3 seconds after the last call.
        handler.removeCallbacks(hideState);
        handler.postDelayed(hideState, 3000);
    }

    private void showState(int resId) {
        stateView.setText(resId);
        stateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        MultimediaActivity activity = host();
        int id = v.getId();
        if (id == R.id.btn_video_play) {
            activity.playOrPause();
        } else if (id == R.id.btn_video_subtitle) {
            subtitleEnabled = !subtitleEnabled;
            refreshSubtitleView();
            if (callback != null)
                callback.onLessonRefresh();
        } else if (id == R.id.btn_video_zoom) {
            // zoomClickOrientation：1 横屏，2 竖屏（MultimediaActivity的约定）
            activity.zoomClicked = true;
            // Records that the rotation came from the button, and which orientation is requested,
            // before requesting it.
            activity.zoomClickOrientation = activity.portrait ? 1 : 2;
            if (activity.portrait) {
                ActivityUtil.lockLandscape(activity);
            } else {
                ActivityUtil.setPortrait(activity);
            }
        } else if (controls.getVisibility() == View.VISIBLE) {
            setControlsVisible(false);
        } else {
            showControls();
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags reach the service, so setPlayProgress from playback does not feed back.
        if (fromUser)
            host().setServiceProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Keeps the controls up for the whole drag.
        handler.removeCallbacks(hideControls);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        MultimediaActivity activity = host();
        // The position is sent only when the duration is known, converted from the bar's scale to
        // milliseconds; showControls then restarts the auto-hide timer.
        if (activity.service != null && activity.service.duration != 0)
            activity.setServicePosition(CourseActivityLauncher.convertProgress(bar.getProgress(), bar.getMax(), activity.service.duration));
        showControls();
    }
}
