/*
 * Runs course lesson playback in a bound service that owns one MediaPlayer and reports each step
 * to a single PlaybackListener. A request goes through playLesson, which checks the lesson number
 * against the course size and courseConfig.lessonLimit, and then prepareLesson. Video lessons
 * (type 3) are prepared directly from a local file or a URL, while type 2 lessons need a file on
 * disk that is downloaded and decoded first, with ActionReceiver broadcasts driving those later
 * steps. onPrepared starts playback only if the prepared lesson id still matches the current
 * lesson, and a Handler-driven ProgressUpdater then pushes seek-bar values every 500 ms. The
 * shared position field is read and written by the updater, by seeks and by saveProgress, which
 * stores it on pause, reset, lesson switch and release.
 */
package com.bravano.vvportal.viewer.multimedia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.exception.BookException;
import com.bravano.vvportal.exception.PlaybackException;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.network.StringUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.AudioFocus;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.course.state.MediaState;

import java.io.File;
import java.io.IOException;

/**
 * The MediaPlayer callbacks and the AudioFocus listener are all set to this instance, so player
 * events, focus changes and broadcasts all act on the same fields.
 */
public class MultimediaService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, AudioFocus.AudioFocusListener {

    /**
     * Returned from onBind, so a bound client reaches this instance through
     * LocalBinder.getService.
     */
    private IBinder binder = new LocalBinder();
    private Handler handler;

    /**
     * A single Runnable instance, which lets scheduleProgress and cancelProgress remove earlier
     * posts before adding a new one.
     */
    private ProgressUpdater progressUpdater;

    private MediaPlayer mediaPlayer;
    private AudioFocus audioFocus;
    private PlaybackListener listener;
    private NoisyReceiver noisyReceiver;
    private ActionReceiver actionReceiver;

    public CourseData course;
    public MediaState courseConfig;

    public LessonData currentLesson;
    /**
     * -1 means no lesson is selected yet, and saveProgress does nothing while it is negative.
     */
    public int currentLessonNo = -1;

    /**
     * Upper end of the seek-bar scale, read from resources in onCreate; progress values are
     * converted to this scale.
     */
    private int seekBarMax;
    /**
     * Lesson length in milliseconds; it is first taken from the stored lesson data and replaced by
     * the player's value once the media is prepared.
     */
    public int duration;
    /**
     * Last known playback position in milliseconds, used for resuming, seeking and saving
     * progress.
     */
    public int position;
    /**
     * Latest buffering percentage from onBufferingUpdate, 0 to 100.
     */
    private int bufferPercent;

    /**
     * Only setPaused sets this and only onCreate clears it; playback methods do not change it.
     */
    public boolean paused;
    private boolean trialMode;
    private boolean previewMode;

    /**
     * Id of the lesson handed to prepareAsync; onPrepared uses it to ignore a preparation finished
     * for a lesson that is no longer current.
     */
    private int pendingLessonId;
    public int videoWidth;
    public int videoHeight;

    /**
     * File checked for type 2 lessons by ensureLessonFile and togglePlayback, and checked again in
     * onDownloadOk.
     */
    File lessonFile;
    /**
     * Used by onDecodeSuccess as the data source of the decoded lesson.
     */
    File downloadedFile;
    File audioFile;
    File tempFile;

    /**
     * Only one listener is held, and setting a new one replaces the old one; every callback is
     * skipped while it is null.
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public interface PlaybackListener {
        void onReady();

        void onSecondaryProgress(int currentSecondaryProgress);

        void onProgress(int currentProgress);

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onLessonChanged(LessonData currentLesson);

        void onLessonUnavailable(int lessonNo);

        void onPlaybackReset();

        void onLessonDownloaded();

        void onNoPreviousLesson();

        void onNoNextLesson();

        void onLessonCompleted(LessonData currentLesson);

        void onVideoSizeAvailable(int videoWidth, int videoHeight);

        void onPreparing();

        void onMediaPrepared();
    }

    /**
     * Must be called before any lesson is loaded or played, since those paths read course and
     * courseConfig without null checks.
     */
    public void bindCourse(CourseData course, MediaState courseConfig) {
        this.course = course;
        this.courseConfig = courseConfig;
    }

    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public MediaPlayer getMediaPlayer() {
        return  mediaPlayer;
    }

    /**
     * Returns false when there is no player, and also when the player is in a state where
     * isPlaying throws IllegalStateException.
     */
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return  false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * releasePlayer runs before the receivers are removed, so the final position is saved while
     * the player still exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        ReceiverUtil.unregisterReceiver(actionReceiver);
        unregisterReceiver(noisyReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The handler and progressUpdater are created before the receivers are registered, because a
     * broadcast can lead to playback, which posts progress updates.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        paused = false;
        audioFocus = new AudioFocus(this, this);
        handler = new Handler();
        progressUpdater = new ProgressUpdater();
        registerReceivers();

        initMediaPlayer();
    }

    public void setPaused() {
        this.paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Runs on the handler every 500 ms while playback is active. It reports buffering for video
     * lessons and the play position scaled to seekBarMax.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int currentProgress = 0;
                int currentSecondaryProgress = 0;
                // buffering progress is only shown for video lessons
                if (currentLesson.type == 3) {
                    // For example, 40 percent buffered gives 40000, which is passed on without
                    // scaling.
                    currentSecondaryProgress = bufferPercent * 1000;
                    if (listener != null) {
                        listener.onSecondaryProgress(currentSecondaryProgress);
                    }
                }

                // Read again on each tick, so a seek made through the player shows up on the next
                // update.
                int currentPosition = mediaPlayer.getCurrentPosition();
                // A reported position of 0 falls back to the last stored position, so the bar does
                // not jump back to the start. Any other reading becomes the stored position.
                if (currentPosition == 0) {
                    currentPosition = position;
                } else {
                    position = currentPosition;
                }

                if (duration != 0) {
                    // With a zero duration the progress stays 0 rather than dividing by an unknown
                    // length.
                    currentProgress = CourseActivityLauncher.convertProgress(currentPosition, duration, seekBarMax);
                }

                // Progress is pushed only while the player is actually playing, so a paused player
                // leaves the bar where it was.
                if (isPlaying() && listener != null) {
                    listener.onProgress(currentProgress);
                }

                // For non-video lessons the secondary value stays 0, so the loop keeps posting as
                // long as seekBarMax is positive and ends only through cancelProgress.
                if (currentSecondaryProgress < seekBarMax || currentProgress < seekBarMax) {
                    handler.postDelayed(this, 500);
                }
            }
        }
    }

    /**
     * Registers this service for every player callback; it is called again from resume after
     * releasePlayer has set the player to null.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback while the screen is off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * actionReceiver goes through ReceiverUtil and noisyReceiver through the service context, so
     * onDestroy unregisters each one in the matching way.
     */
    private void registerReceivers() {
        actionReceiver = new ActionReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("lesson_download_ok");
        actionFilter.addAction("lesson_download_error");
        actionFilter.addAction("multimedia_play_btn_enable");
        actionFilter.addAction("lesson_audio_decode_success");
        ReceiverUtil.registerReceiver(actionReceiver, actionFilter);

        noisyReceiver = new NoisyReceiver();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * AudioFocus callback. Without a player, it creates one and replays the current lesson from
     * its saved position; otherwise it resumes a stopped player.
     */
    @Override
    public void resume() {
        if (mediaPlayer == null) {
            initMediaPlayer();
            playCurrentLesson(true);
        } else if (!isPlaying()) {
            resumeAtPosition();
        }
        // Restores full volume after duck lowered it to 0.1.
        mediaPlayer.setVolume(1.0f, 1.0f);
    }

    /**
     * AudioFocus callback that pauses only a player that is actually playing.
     */
    @Override
    public void pauseIfPlaying() {
        if (mediaPlayer != null && isPlaying())
            pausePlayback();
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * AudioFocus callback that lowers the volume instead of pausing; resume restores it.
     */
    @Override
    public void duck() {
        if (mediaPlayer != null && isPlaying())
            mediaPlayer.setVolume(0.1f, 0.1f);
    }

    /**
     * Seeks to the stored position and then goes through startPlayback, so a resume still needs
     * audio focus.
     */
    public void resumeAtPosition() {
        // video lessons are not resumed in trial mode
        if (currentLesson != null &&
                currentLesson.type == 3 && trialMode) {
            return;
        }

        if (mediaPlayer == null) return;

        try {
            mediaPlayer.seekTo(position);
            startPlayback();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * position is updated before the seek, so the next progress tick and saveProgress use the new
     * value even if the player has not reported it yet.
     */
    public void seekTo(int newPosition) {
        if (mediaPlayer == null) return;

        try {
            this.position = newPosition;
            mediaPlayer.seekTo(newPosition);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress updates are cancelled even when there is no player, so no tick remains posted for a
     * released player.
     */
    public void pausePlayback() {
        cancelProgress();

        if (mediaPlayer == null) return;

        audioFocus.abandonFocus();
        // The position is saved before the pause, so the stored resume point matches where
        // playback stopped.
        saveProgress();

        try {
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPlaybackPaused();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * If focus is refused, the player is reset instead of playing without focus.
     */
    private void startPlayback() {
        if (mediaPlayer == null) return;

        if (audioFocus.requestFocus()) {
            scheduleProgress();

            try {
                mediaPlayer.start();
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            resetPlayer();
        }
    }

    /**
     * saveProgress runs before the player is set to null, because it returns early once the player
     * is null.
     */
    private void releasePlayer() {
        audioFocus.abandonFocus();
        saveProgress();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        cancelProgress();
    }

    /**
     * After reset the player is idle and needs a new data source and another prepare before it can
     * play. Listeners get onPlaybackReset and then onReady.
     */
    final void resetPlayer() {
        cancelProgress();
        if (mediaPlayer != null) {
            audioFocus.abandonFocus();
            saveProgress();
        }

        if (mediaPlayer != null) {
            // Brings the player back to the idle state needed by setDataSource and prepareAsync.
            mediaPlayer.reset();
        }
        if (listener != null) {
            listener.onPlaybackReset();
        }
        notifyReady();
    }

    /**
     * Called once prepareAsync finishes for either a video lesson or a decoded lesson file.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        notifyReady();
        // If the user switched lessons during preparation, pendingLessonId no longer equals
        // currentLesson.id and the stale result is not played.
        if (pendingLessonId != -1 && currentLesson != null &&
                pendingLessonId == currentLesson.id) {
            updateVideoSize(mediaPlayer);
            duration = mediaPlayer.getDuration();
            resumeAtPosition();

            if (listener != null) {
                listener.onMediaPrepared();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
        updateVideoSize(mediaPlayer);
    }

    /**
     * Only video lessons record a size.
     */
    private void updateVideoSize(final MediaPlayer mp) {
        if (isVideoLesson()) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // A width or height of 0 means no video size is known yet, so nothing is reported.
            if (videoWidth != 0 && videoHeight != 0 && listener != null) {
                listener.onVideoSizeAvailable(videoWidth, videoHeight);
            }
        }
    }

    private boolean isVideoLesson() {
        return currentLesson != null && currentLesson.type == 3;
    }

    /**
     * Returning true marks the error as handled, so the MediaPlayer does not also call
     * onCompletion.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        resetPlayer();
        return true;
    }

    /**
     * Clears the resume point so that a later play starts this lesson from the beginning.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        currentLesson.lastPosition = 0;
        position = 0;
        saveProgress();
        if (listener != null && currentLesson != null) {
            listener.onLessonCompleted(currentLesson);
        }
        // When no further lesson can be played, for example after the last lesson, playback is
        // paused and audio focus is released.
        if (!advanceLesson()) {
            pausePlayback();
        }
    }

    // play mode 2 repeats the current lesson, otherwise the next one is played
    private boolean advanceLesson() {
        // Passing false makes the next or repeated lesson start at position 0.
        return playLesson(AppMode.getRepeatMode() == 2 ? currentLessonNo : (currentLessonNo + 1), false);
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        bufferPercent = percent;
    }

    /**
     * Sets up the current lesson, its position and its duration from the stored course data
     * without preparing the player, so the UI can show them before playback starts.
     */
    public void loadCurrentLesson() {
        LessonData lessonData = LessonUtil.getLesson(course, course.currentLessonNo);
        if (lessonData != null) {
            // Only lessons numbered 1..lessonLimit are accepted; otherwise the current selection
            // is kept.
            if (lessonData.lessonNo > 0 && lessonData.lessonNo <= courseConfig.lessonLimit) {
                currentLesson = lessonData;
                currentLessonNo = lessonData.lessonNo;
                position = currentLesson.lastPosition;
                duration = currentLesson.duration;
            }
        }
    }

    /**
     * autoPlay true makes prepareLesson resume from the lesson's lastPosition.
     */
    public void playCurrentLesson(boolean autoPlay) {
        playLesson(course.currentLessonNo, autoPlay);
    }

    /**
     * Switches to the lesson numbered lessonNo and starts preparing it. Every early exit calls
     * notifyReady to match the onPreparing sent at the start. Returns true once the lesson has
     * become current, even if a type 2 lesson is still waiting for its download.
     */
    public boolean playLesson(int lessonNo, boolean autoPlay) {
        cancelProgress();
        notifyPreparing();
        boolean ret = false;

        // Lesson numbers start at 1, so 0 means the request went before the first lesson.
        if (lessonNo < 1) {
            if (listener != null) {
                listener.onNoPreviousLesson();
            }
            notifyReady();
        } else if (lessonNo > course.lessons.size()) {
            if (listener != null) {
                listener.onNoNextLesson();
            }
            notifyReady();
        } else {
            try {
                LessonData lessonData = findPlayableLesson(lessonNo);
                if (lessonData == null) {
                    notifyReady();
                    return false;
                } else if (lessonData.lessonNo <= 0 || lessonData.lessonNo > courseConfig.lessonLimit){
                    if (listener != null) {
                        listener.onLessonUnavailable(lessonData.lessonNo);
                    }
                    notifyReady();
                    return false;
                }
                // The outgoing lesson's position is stored before currentLesson is replaced.
                saveProgress();
                currentLesson = lessonData;
                currentLessonNo = lessonData.lessonNo;
                // Kept equal to currentLessonNo so that downloads and playCurrentLesson refer to
                // the same lesson.
                course.currentLessonNo = currentLessonNo;
                prepareLesson(currentLesson, autoPlay);
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
                return false;
            }
            ret = true;
            // the lesson is already set up, so a failing listener does not change the result
            try {
                if (listener != null) {
                    listener.onLessonChanged(currentLesson);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
            }
        }
        return ret;
    }

    private void notifyPreparing() {
        if (listener != null) {
            listener.onPreparing();
        }
    }

    private void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Looks up the lesson. In trial mode it is looked up again through getLessonByMode with mode
     * 2, unless a video is current; in preview mode it is looked up with mode 3.
     */
    private LessonData findPlayableLesson(int lessonNoToFind) {
        LessonData lessonData = LessonUtil.getLesson(course, lessonNoToFind);
        if (lessonData == null) {
            return null;
        } else if (trialMode) {
            if (currentLesson.type == 3) {
                /* a video is playing: pause it and keep the found lesson */
                pausePlayback();
            } else {
                lessonData = LessonUtil.getLessonByMode(course, lessonNoToFind, 2);
            }
        } else if (previewMode) {
            lessonData = LessonUtil.getLessonByMode(course, lessonNoToFind, 3);
        }
        return lessonData;
    }

    /**
     * Checks the lesson against lessonLimit again and sends type 2 lessons to the file and
     * download path and type 3 lessons to the player. Any other type throws, which playLesson
     * turns into resetPlayer.
     */
    private void prepareLesson(LessonData lessonData, boolean autoPlay) throws PlaybackException {

        if (lessonData == null || lessonData.lessonNo <= 0 || lessonData.lessonNo > courseConfig.lessonLimit) {
            throw new PlaybackException("lessonNo illegal or overhead the lessonLimit");
        }

        // For example, a lesson saved at 30000 ms resumes there when autoPlay is true, while
        // playNext and playPrevious start it at 0.
        if (autoPlay) {
            position = lessonData.lastPosition;
        } else {
            position = 0;
        }

        if (lessonData.type == 2) {
            ensureLessonFile(lessonData);
        } else if (lessonData.type == 3) {
            prepareVideoSource(lessonData);
        } else {
            /* illegal type */
            throw new PlaybackException("lesson type illegal");
        }
    }

    /**
     * Pauses whatever is playing, then downloads the lesson file if it is missing or hands it to
     * decoding if it is already present.
     */
    private void ensureLessonFile(LessonData lessonData) {
        lessonFile = FileUtil.getLessonFile(lessonData.courseId, lessonData.fileName);
        // The old lesson stops first. A missing file starts a download; playback continues from
        // onDownloadOk once the file is there.
        if (isPlaying()) {
            pausePlayback();
        }
        if (!lessonFile.exists()) {
            //audio download
            DownloadManager.getInstance().downloadLesson(course.id, course.companyId, 2, courseConfig.userId, course.currentLessonNo);
        } else {
            decodeLessonFile(lessonData);
        }
    }

    /**
     * Prefers a local copy of the lesson and falls back to a URL built from the file name.
     * Preparation is asynchronous and continues in onPrepared.
     */
    private void prepareVideoSource(LessonData lessonData) throws PlaybackException {
        try {
            // setDataSource is only allowed on an idle player, so the player is reset first.
            mediaPlayer.reset();

            File localFile = getLessonFile(lessonData.courseId, lessonData.fileName);
            if (localFile == null || !localFile.exists()) {
                String url = buildUrl(lessonData.fileName);
                mediaPlayer.setDataSource(MultimediaService.this, Uri.parse(url));
            } else {
                mediaPlayer.setDataSource(MultimediaService.this, Uri.parse(localFile.getAbsolutePath()));
            }

            // Set before prepareAsync, so onPrepared can match the result against the current
            // lesson.
            pendingLessonId = lessonData.id;
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            throw new PlaybackException("play video io exception");
        }
    }

    /**
     * Decoding runs on the application thread pool, off the main thread.
     */
    private void decodeLessonFile(final LessonData lessonData) {
        MyApplication.instance.threadPool.execute(new LessonDecodeRunnable(this, lessonData));
    }

    /**
     * playLesson reports onNoNextLesson and returns false past the last lesson; playPrevious does
     * the same with onNoPreviousLesson before lesson 1.
     */
    public boolean playNext() {
        return playLesson(currentLessonNo + 1, false);
    }

    public boolean playPrevious() {
        return playLesson(currentLessonNo - 1, false);
    }

    /**
     * Writes the current position into the lesson and persists it. Nothing is written before a
     * lesson and a player exist.
     */
    private void saveProgress() {

        if (currentLessonNo < 0 || currentLesson == null || mediaPlayer == null) return;

        course.currentLessonNo = currentLessonNo;
        int tempPosition = position;
        // a position within a second of the end counts as finished
        if (duration > 0 && Math.abs(duration - position) < 1000) {
            tempPosition = 0;
        }
        currentLesson.lastPosition = tempPosition;

        // The lesson number is passed minus one, so lesson 1 is saved at 0.
        CourseActivityLauncher.savePosition(course, currentLessonNo - 1, currentLesson.lastPosition);
    }

    public LessonData getNextLesson() {
        return LessonUtil.getLesson(course, currentLessonNo + 1);
    }

    /**
     * While playing it only seeks. Otherwise it stores the position as the lesson's lastPosition
     * and restarts the current lesson with autoPlay, which resumes from that value.
     */
    public void setPosition(int position) {
        this.position = position;
        if (mediaPlayer != null && isPlaying()) {
            this.mediaPlayer.seekTo(position);
        } else {
            LessonData lessonData = LessonUtil.getLesson(course, currentLessonNo);
            if (lessonData != null) {
                lessonData.lastPosition = this.position;
                playCurrentLesson(true);
            }
        }
    }

    /**
     * Pauses a playing player. Otherwise a type 2 lesson resumes only if its file exists and
     * starts a download if not; other types resume directly.
     */
    public void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
        } else if (currentLesson.type == 2) {
            try {
                lessonFile = FileUtil.getLessonFile(currentLesson.courseId, currentLesson.fileName);
                if (!lessonFile.exists()) {
                    DownloadManager.getInstance().downloadLesson(course.id, course.companyId, 2, courseConfig.userId, course.currentLessonNo);
                } else {
                    resumeAtPosition();
                }
            } catch (BookException e) {
                // nothing to play
            }
        } else {
            resumeAtPosition();
        }
    }

    /**
     * Gives bound clients in the same process a direct reference to the service.
     */
    public class LocalBinder extends Binder {
        public MultimediaService getService() {
            return MultimediaService.this;
        }
    }

    /**
     * Pauses when audio output is about to become noisy, for example when headphones are
     * unplugged.
     */
    class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlayback();
            }
        }
    }

    /**
     * Routes the download, decode and play-button broadcasts registered in registerReceivers to
     * their handlers on the main thread.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lesson_download_error":
                    onDownloadError(intent);
                    break;
                case "lesson_download_ok":
                    onDownloadOk(intent);
                    break;
                case "multimedia_play_btn_enable":
                    if (listener != null) {
                        listener.onReady();
                    }
                    break;
                case "lesson_audio_decode_success":
                    onDecodeSuccess(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when the broadcast's KEY_LESSON_ID matches the current lesson; any failure while
     * setting the source resets the player.
     */
    private void onDecodeSuccess(Intent intent) {
        int lessonId = intent.getIntExtra("KEY_LESSON_ID", -1);
        if (lessonId != -1 && currentLesson != null &&
                lessonId == currentLesson.id) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MultimediaService.this, Uri.parse(downloadedFile.getAbsolutePath()));
                pendingLessonId = lessonId;
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                resetPlayer();
            }
        }
    }

    /**
     * Ignores errors for other courses, other lessons or video lessons, so a failed background
     * download does not reset unrelated playback.
     */
    private void onDownloadError(Intent intent) {
        int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", 0);
        int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", 0);

        if (courseId == course.id && lessonNo == currentLessonNo &&
                currentLesson.type == 2) {
            resetPlayer();
        }
    }

    /**
     * Continues a type 2 lesson once its download for this course and lesson number has finished.
     */
    private void onDownloadOk(Intent intent) {
        int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", 0);
        int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", 0);

        if (courseId == course.id && lessonNo == currentLessonNo &&
                currentLesson.type == 2) {
            // The file is checked again, and if it is still missing the player is reset instead of
            // decoding a file that is not there.
            if (lessonFile.exists()) {
                decodeLessonFile(currentLesson);
                if (listener != null) {
                    listener.onLessonDownloaded();
                }
            } else {
                resetPlayer();
            }
        }
    }

    private static String buildUrl(String fileName) {
        return StringUtil.getUrl(fileName);
    }


    private static File getLessonFile(int courseId, String fileName) {
        return FileUtil.getLessonFile(courseId, fileName);
    }

    /**
     * Removing the callback first means repeated starts never leave two update loops running.
     */
    private void scheduleProgress() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 500);
    }

    private void cancelProgress() {
        handler.removeCallbacks(progressUpdater);
    }
}
