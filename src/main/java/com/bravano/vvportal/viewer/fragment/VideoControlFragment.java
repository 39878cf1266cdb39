/*
 * Control bar for video playback that can be driven before its view exists. Every setter stores
 * its value in a field and calls refresh, which returns early while the view is null and otherwise
 * redraws the whole bar. onCreateView ends with refresh, so stored state appears once the layout
 * is built. The "course", "download" and "exit" arguments fix at creation which optional buttons
 * exist. Clicks and seek-bar events go to the single VideoControlListener, and the tracking flag
 * stops refresh from moving the thumb while the user drags it.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.ecnup.afIkuh2.R;

import java.util.Locale;

/**
 * 视频的控制栏：课程模式有下一课和节目单，书页视频模式有下载和退出。
 * 方法可以在界面建好之前调用，状态先记下，建好后显示。
 */
public class VideoControlFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Callbacks for the hosting screen. Back, play/pause, subtitle and seek events must be
     * implemented; the rest do nothing by default, so a host handles only the buttons its mode
     * shows.
     */
    public interface VideoControlListener {
        void onBackClick();

        void onPlayPauseClick();

        void onSubtitleClick();

        void onSeekStart();

        void onSeekEnd();

        /**
         * Called only for user drags, and before onProgressUpdated for the same change.
         */
        void onSeekProgressChanged(int progress);

        /** 进度条每次变化（拖动或播放）时调用 */
        void onProgressUpdated(int progress, boolean fromUser);

        default void onNextClick() {
        }

        default void onPlaylistClick() {
        }

        default void onVolumeClick() {
        }

        default void onSettingsClick() {
        }

        default void onExitClick() {
        }

        default void onDownloadClick() {
        }
    }

    private VideoControlListener listener;
    private View view;
    private SeekBar seekBar;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, refresh leaves
     * the thumb where the finger is.
     */
    private boolean tracking;

    private boolean playing;
    /** 按钮初始状态是保存的字幕开关 */
    private boolean subtitleOn = AppMode.isSubtitleEnabled();
    private boolean subtitleButtonShown;
    private int progress;
    private int bufferProgress;
    private int duration;
    private String title;
    /**
     * Used directly as the index into R.array.download_status for the download button text.
     */
    private int fileStatus;
    private String downloadProgress = "";

    /** 课程模式 */
    public static VideoControlFragment newInstance(CourseData course) {
        // The course parameter is not stored; only the mode flags reach the arguments, so this
        // mode shows next and playlist and hides download and exit.
        return newInstance(false, false, true);
    }

    /** 书页视频模式 */
    public static VideoControlFragment newInstance(boolean downloadShown, boolean exitShown) {
        return newInstance(downloadShown, exitShown, false);
    }

    /**
     * The flags go into the arguments rather than fields, so onCreateView reads them from the
     * Bundle the fragment was created with.
     */
    private static VideoControlFragment newInstance(boolean downloadShown, boolean exitShown, boolean course) {
        Bundle args = new Bundle();
        args.putBoolean("download", downloadShown);
        args.putBoolean("exit", exitShown);
        args.putBoolean("course", course);
        VideoControlFragment fragment = new VideoControlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(VideoControlListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_control, container, false);
        boolean course = getArguments().getBoolean("course");
        show(R.id.btn_video_next, course);
        show(R.id.btn_video_playlist, course);
        show(R.id.btn_video_download, getArguments().getBoolean("download"));
        show(R.id.tv_video_download_progress, getArguments().getBoolean("download"));
        show(R.id.btn_video_exit, getArguments().getBoolean("exit"));
        // Hidden buttons get the listener too; GONE views receive no clicks.
        for (int id : new int[]{R.id.btn_video_back, R.id.btn_video_play, R.id.btn_video_subtitle, R.id.btn_video_next,
                R.id.btn_video_playlist, R.id.btn_video_download, R.id.btn_video_exit})
            view.findViewById(id).setOnClickListener(this);
        seekBar = view.findViewById(R.id.sb_video_progress);
        // The bar's scale comes from a resource, so values passed to setProgress and
        // setBufferProgress must use that same scale.
        seekBar.setMax(getResources().getInteger(R.integer.seek_bar_max));
        seekBar.setOnSeekBarChangeListener(this);
        // Applies any state that was set before the view existed.
        refresh();
        return view;
    }

    private void show(int id, boolean shown) {
        view.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws everything from the fields, so it gives the same result however often it runs; every
     * setter relies on this.
     */
    private void refresh() {
        if (view == null)
            return;
        ((Button) view.findViewById(R.id.btn_video_play)).setText(playing ? R.string.video_pause : R.string.video_play);
        Button subtitle = view.findViewById(R.id.btn_video_subtitle);
        subtitle.setText(subtitleOn ? R.string.video_subtitle_on : R.string.video_subtitle_off);
        // The subtitle button stays visible and is only enabled after showSubtitleButton.
        subtitle.setEnabled(subtitleButtonShown);
        ((TextView) view.findViewById(R.id.tv_video_title)).setText(title);
        // Skipping the thumb during a drag keeps playback updates from fighting the finger; the
        // buffer bar still updates.
        if (!tracking)
            seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(bufferProgress);
        // The time label shows the seek-bar position converted by convertProgress against the
        // bar's max and the duration in milliseconds.
        int position = CourseActivityLauncher.convertProgress(progress, seekBar.getMax(), duration);
        ((TextView) view.findViewById(R.id.tv_video_time)).setText(time(position) + " / " + time(duration));
        ((Button) view.findViewById(R.id.btn_video_download)).setText(getResources().getStringArray(R.array.download_status)[fileStatus]);
        ((TextView) view.findViewById(R.id.tv_video_download_progress)).setText(downloadProgress);
    }

    private static String time(int ms) {
        // Minutes are not wrapped at 60: 3,725,000 ms gives 3725000/60000 = 62 and 3725 % 60 = 5,
        // so "62:05".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    public void showPlayingState() {
        playing = true;
        refresh();
    }

    public void showPausedState() {
        playing = false;
        refresh();
    }

    public void showSubtitleOn() {
        subtitleOn = true;
        refresh();
    }

    public void showSubtitleOff() {
        subtitleOn = false;
        refresh();
    }

    public void showSubtitleButton() {
        subtitleButtonShown = true;
        refresh();
    }

    public void hideSubtitleButton() {
        subtitleButtonShown = false;
        refresh();
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    /** 进度条刻度（0..seek_bar_max） */
    public void setProgress(int progress) {
        // The thumb takes this value on the next refresh unless a drag is in progress.
        this.progress = progress;
        refresh();
    }

    public void resetProgress() {
        setProgress(0);
    }

    public void setBufferProgress(int bufferProgress) {
        this.bufferProgress = bufferProgress;
        refresh();
    }

    /** 毫秒 */
    public void setDuration(int duration) {
        this.duration = duration;
        refresh();
    }

    /** 0 未下载, 1 下载中, 2 已停止, 3 完成, 4 等待, 5 出错 */
    public void setFileStatus(int fileStatus) {
        // 0 shows the first string of download_status, 3 the fourth, and so on.
        this.fileStatus = fileStatus;
        refresh();
    }

    public void setDownloadProgressText(String text) {
        downloadProgress = text;
        refresh();
    }

    public void refreshDownloadView() {
        // Redraws from the stored state without changing it.
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Clicks before setListener are dropped.
        if (listener == null)
            return;
        int id = v.getId();
        if (id == R.id.btn_video_back)
            listener.onBackClick();
        else if (id == R.id.btn_video_play)
            listener.onPlayPauseClick();
        else if (id == R.id.btn_video_subtitle)
            listener.onSubtitleClick();
        else if (id == R.id.btn_video_next)
            listener.onNextClick();
        else if (id == R.id.btn_video_playlist)
            listener.onPlaylistClick();
        else if (id == R.id.btn_video_download)
            listener.onDownloadClick();
        else
            listener.onExitClick();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (listener == null)
            return;
        if (fromUser)
            listener.onSeekProgressChanged(progress);
        listener.onProgressUpdated(progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        tracking = true;
        if (listener != null)
            listener.onSeekStart();
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        tracking = false;
        // Keeps the stored progress at the drop point, so the next refresh does not snap the thumb
        // back to the old playback value.
        progress = bar.getProgress();
        if (listener != null)
            listener.onSeekEnd();
    }
}
