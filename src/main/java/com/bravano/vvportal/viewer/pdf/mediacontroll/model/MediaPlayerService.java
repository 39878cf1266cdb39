/*
 * Plays audio clips for a PDF viewer page from inside a started Android service. Each start intent
 * carries a page state, a clip list and an index into it. If that clip's file is on local storage,
 * a decode task runs on the application's thread pool; otherwise the download manager is asked for
 * it, and decoding waits for a jump-over broadcast with this clip's link id and event type. A
 * decode-success broadcast resets the MediaPlayer and prepares it asynchronously, and a Handler
 * then posts progress reports every 200 ms and polls for the optional end time. Other broadcasts
 * pause, seek, change volume or request a snapshot of playback info, and the shared MediaState
 * singleton records the playing flag and the finished link.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.AudioParam;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaControlController;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaController;

import java.io.File;
import java.util.HashMap;

public class MediaPlayerService extends Service {

    /**
     * Android creates the service through this no-argument constructor, so all setup is done in
     * onCreate.
     */
    public MediaPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only by start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handler messages are cleared before the player is released, so a queued progress report
        // or end check cannot reach a released player.
        resetState();

        releaseHandler();
        releasePlayer();

        ReceiverUtil.unregisterReceiver(receiver);
    }

    /**
     * Clears the link recorded when playback started and the shared state's current media.
     */
    private void resetState() {
        // stop timer
        playingLinkId = -1;

        // reset state
        mediaState.currentMedia = null;
    }

    public void clearHandlerMessages() {
        if (handler != null) {
            // A null token removes every pending callback and message, so progress reports and end
            // checks are both cancelled.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void releaseHandler() {
        clearHandlerMessages();
        handler = null;
    }

    private void releasePlayer() {
        // The playing flag is cleared before the player is stopped; setting the field to null also
        // stops the progress loop from rescheduling itself.
        if (mediaPlayer != null) {
            // stop playing
            mediaState.setPlaying(false);

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private MediaActionReceiver receiver;

    /**
     * Link id recorded when playback starts and handed to MediaState when the end time is reached;
     * -1 after a reset.
     */
    private int playingLinkId;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        // MediaState is a process-wide singleton, so the playing flag and current media set here
        // are visible to its other users.
        mediaState = MediaState.getInstance();

        // create the handler
        handler = new Handler(new ProgressMessageCallback());

        // create the player
        if (mediaPlayer == null) {
            // One MediaPlayer is created per service instance and reused for every clip; each new
            // clip resets it instead of creating another.
            mediaPlayer = new MediaPlayer();
            setPlayerListeners();
        }

        // register receiver
        registerActionReceiver();
    }

    private void registerActionReceiver() {
        // The receiver handles the six actions below until onDestroy unregisters it; the
        // decode-success action is also sent by this service itself.
        receiver = new MediaActionReceiver();

        IntentFilter ift = new IntentFilter();
        ift.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
        ift.addAction("com.bravano.vvportal.viewer.media.audio.pause");
        ift.addAction("com.bravano.vvportal.viewer.media.audio.decode.Success");
        ift.addAction("com.bravano.vvportal.viewer.media.audio.info.request");
        ift.addAction("com.bravano.vvportal.viewer.media.audio.change.time");
        ift.addAction("com.bravano.vvportal.viewer.media.audio.change.volume");

        ReceiverUtil.registerReceiver(receiver, ift);
    }

    MediaPlayer mediaPlayer;
    AudioParam audioParam;
    private int urlIndex;

    String fileName;
    String dataSource;
    String mediaPassword;

    /**
     * Times are in milliseconds, since they are compared with MediaPlayer positions; an endTime of
     * 0 means play without an end limit.
     */
    int startTime;
    private int endTime;
    int totalDuration;
    private int currentTime;

    private MediaController mediaController;

    private int maxVolume;

    /**
     * Link id and event type used both for the download request and to match the jump-over
     * broadcast that follows it.
     */
    private int jumpLinkId;
    private int jumpEventType;
    int mediaId;
    PdfState pdfState;

    /**
     * Progress is reported every 200 ms, while the end check polls every 10 ms once it is near the
     * end time.
     */
    private final int REPORT_DELAY = 200;
    protected final int MSG_CHECK_END = 1;
    protected final int MSG_REPORT_PROGRESS = 2;

    private final int CHECK_DELAY = 10;

    private void setPlayerListeners() {
        if (mediaPlayer != null) {
            // Each listener is given this service so it can call its package-visible methods.
            mediaPlayer.setOnPreparedListener(new PreparedListener(MediaPlayerService.this));
            mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(MediaPlayerService.this));
            mediaPlayer.setOnCompletionListener(new CompletionListener(MediaPlayerService.this));
            mediaPlayer.setOnErrorListener(new ErrorListener(MediaPlayerService.this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can pass when it restarts the service, is ignored.
        if (intent != null) {
            // pause playing if there is
            pausePlayback();

            // The previous clip is paused first, which also sends the paused broadcast and drops
            // pending handler messages.
            pdfState = (PdfState) intent.getSerializableExtra("KEY_PDF_STATE_DATA");
            audioParam = (AudioParam) intent.getSerializableExtra("KEY_AUDIO_PARAM_DATA_ENTITY");
            urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);

            // load params and check if there is file to play
            if (loadAudioParams() && !TextUtils.isEmpty(fileName)) {

                // start playing
                if (mediaController == null)
                    mediaController = MediaControlController.getInstance();

                // no file existed in sd card
                if (!(new File(fileName)).exists()) {
                    // Only these controller states switch the decoding flag on; in other states
                    // the download is still requested, but the flag is left unchanged.
                    if (mediaController.state == MediaController.STATE_AUDIO_REQUEST ||
                            mediaController.state == 3 ||
                            mediaController.state == 6) {

                        mediaController.setDecoding(true);
                    }

                    // request the media file; decoding starts after the jump-over broadcast
                    reportPlayRecord();
                }

                // file existed in sd card start playing
                else {
                    // The file is already local, so there is no download to wait for and decoding
                    // starts at once.
                    mediaController.setDecoding(false);
                    startDecode();
                }
            }
            else {
                // stop and release resources
                stopAndReset();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the clip at urlIndex; an index outside the list, or a missing list, returns false and
     * onStartCommand then resets the state. For example, start "1500" and end "" give startTime
     * 1500 and endTime 0, while a non-numeric value sets both to 0.
     */
    private boolean loadAudioParams() {
        boolean loaded;

        if (audioParam != null && audioParam.paramList != null &&
                urlIndex > -1 && urlIndex < audioParam.paramList.size()) {

            HashMap<String, String> params = audioParam.paramList.get(urlIndex);

            fileName = params.get("KEY_FILE_NAME");
            // Cleared for each clip; the decode-success branch passes whatever this field holds at
            // that moment to the player.
            dataSource = "";

            String startTimeText = params.get("KEY_START_TIME");
            String endTimeText = params.get("KEY_END_TIME");

            try {
                startTime = TextUtils.isEmpty(startTimeText) ? 0 : Integer.parseInt(startTimeText);
                endTime = TextUtils.isEmpty(endTimeText) ? 0 : Integer.parseInt(endTimeText);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                startTime = 0;
                endTime = 0;
            }

            // Seeds the reported position so an info request made before playback starts returns
            // the clip's start time.
            currentTime = startTime;

            mediaPassword = params.get("KEY_MEDIA_PWD");

            // the params about report Jump Over Action
            jumpLinkId = audioParam.linkId;
            jumpEventType = audioParam.mediaType;
            mediaId = Integer.parseInt(params.get("KEY_MEDIA_ID"));

            loaded = true;
        }
        else {
            loaded = false;
        }

        return loaded;
    }

    private void reportPlayRecord() {
        // With no page state no download is requested, so no jump-over broadcast arrives and the
        // clip never starts.
        if (pdfState != null) {
            DownloadManager.getInstance().startDownload(pdfState.bookId,
                    pdfState.pageIndex, jumpLinkId, jumpEventType, mediaId);
        }
    }



    private void startDecode() {
        // Decoding runs off the main thread; the task receives this service.
        MyApplication.instance.threadPool.execute(new DecodeTask(this));
    }

    /**
     * Package-visible so other classes in this package can trigger the receiver's prepare step.
     */
    final void broadcastDecodeSuccess() {
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.decode.Success"));
    }

    MediaState mediaState;

    @SuppressWarnings("WeakerAccess")
    class MediaActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.bravano.vvportal.viewer.download.media.jump.over": {
                    int _linkId = intent.getIntExtra("jumpLinkId", 0);
                    int _eventType = intent.getIntExtra("jumpEventType", 0);

                    // Both values must match, so jump-over broadcasts for other links or event
                    // types are ignored.
                    if (_linkId == jumpLinkId && _eventType == jumpEventType) {
                        // the jump-over is for this media, start decoding
                        startDecode();
                    }
                    break;
                }

                case "com.bravano.vvportal.viewer.media.audio.pause": {
                    pausePlayback();
                    break;
                }

                case "com.bravano.vvportal.viewer.media.audio.decode.Success": {
                    // reset returns the player to the idle state, which setDataSource requires
                    // after a previous clip; any failure in these steps resets the state.
                    try {
                        // reset the player and then prepare it
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(dataSource);
                        mediaPlayer.prepareAsync();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        stopAndReset();
                    }
                    break;
                }

                case "com.bravano.vvportal.viewer.media.audio.info.request": {
                    // Answers with a six-element string array; see buildAudioInfo for the order.
                    String[] playParam = buildAudioInfo();

                    Intent iRes = new Intent("com.bravano.vvportal.viewer.media.audio.info.response");
                    iRes.putExtra("KEY_SEARCH_ONE_PAGE_RESULT", playParam);
                    ReceiverUtil.sendBroadcast(iRes);
                    break;
                }

                case "com.bravano.vvportal.viewer.media.audio.change.time": {
                    // A missing time extra seeks to the last known position, and a missing link id
                    // or index defaults to 0.
                    int time = intent.getIntExtra("KEY_AUDIO_PARAM_CHANGE_TIME",
                            currentTime);
                    int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID",
                            0);
                    int urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX",
                            0);

                    // The seek only takes effect while playing and when the link id and index
                    // match the current clip.
                    seekIfMatching(time, linkId, urlIndex);
                    break;
                }

                case "com.bravano.vvportal.viewer.media.audio.change.volume": {
                    float volume = intent.getFloatExtra("KEY_AUDIO_PARAM_CHANGE_VOLUME",
                            0.5F);
                    int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID",
                            0);
                    int urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX",
                            0);

                    changeVolumeIfMatching(volume, linkId, urlIndex);
                    break;
                }

                default:
                    break;
            }
        }
    }

    final void seekTo(int time) {
        mediaPlayer.seekTo(time);
    }

    /**
     * When the controller is in its stop state, a prepared clip is paused instead of started.
     * Otherwise the first end check is scheduled 500 ms before the expected end, so 10 ms polling
     * runs only near the end. For example, endTime 30000 and position 10000 give a first check
     * after 19500 ms. Any exception resets the state.
     */
    final void startPlayback() {
        // In the controller's stop state a prepared clip is paused instead of started.
        if (mediaController.state == MediaController.STATE_STOP) {
            pausePlayback();
        }
        else {
            try {
                // start playing
                mediaPlayer.start();

                // set report message delay
                handler.sendEmptyMessageDelayed(MSG_REPORT_PROGRESS, REPORT_DELAY);

                // load playing params
                mediaState.setPlaying(true);
                playingLinkId = audioParam.linkId;

                if (endTime > 0) {
                    handler.sendEmptyMessageDelayed(MSG_CHECK_END, endTime - mediaPlayer.getCurrentPosition() - 500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                stopAndReset();
            }
        }
    }

    /**
     * Handler messages are cleared and the paused broadcast is sent even when nothing is playing.
     */
    private void pausePlayback() {
        // stop playing
        mediaState.setPlaying(false);

        // stop player, and remove message
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeMessages(MSG_REPORT_PROGRESS);
        }

        clearHandlerMessages();

        // broadcast pause action
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.paused"));
    }

    final void onPlaybackComplete() {
        // Publishes the link whose end time was reached through the shared state.
        mediaState.setPlayingLinkId(playingLinkId);
    }

    /**
     * The player is not released here, so the same player serves the next start intent.
     */
    final void stopAndReset() {
        resetState();
        clearHandlerMessages();
        mediaState.reset();
    }

    private void seekIfMatching(int time, int linkId, int urlIndex) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()
                && audioParam.linkId == linkId && urlIndex == this.urlIndex) {

            mediaPlayer.seekTo(time);
        }
    }

    /**
     * The fraction is multiplied by the stream maximum and truncated; for example, a maximum of 15
     * and 0.5 set the volume to 7.
     */
    private void changeVolumeIfMatching(float volume, int linkId, int urlIndex) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()
                && audioParam.linkId == linkId && urlIndex == this.urlIndex) {

            // set the volume as a fraction of the max volume
            AudioManager audioMng = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioMng.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            audioMng.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (maxVolume * volume), AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private void checkPlaybackEnd() {
        // Removing any pending check first keeps a single end-check chain running.
        handler.removeMessages(MSG_CHECK_END);

        currentTime = mediaPlayer.getCurrentPosition();

        // end of the play
        if (endTime > 0 && currentTime >= endTime) {
            pausePlayback();
            onPlaybackComplete();
        }

        else handler.sendEmptyMessageDelayed(MSG_CHECK_END, CHECK_DELAY);
    }

    class ProgressMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
                // Progress reports reschedule themselves as long as the player exists, even while
                // paused; only clearing the handler or releasing the player ends the loop.
                switch (msg.what) {
                    case MSG_REPORT_PROGRESS:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                            currentTime = mediaPlayer.getCurrentPosition();

                            Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.progress.response");
                            i.putExtra("KEY_AUDIO_PARAM_LINK_ID",
                                    audioParam.linkId);
                            i.putExtra("KEY_AUDIO_PARAM_URL_INDEX",
                                    urlIndex);
                            i.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME",
                                    currentTime);
                            ReceiverUtil.sendBroadcast(i);
                        }

                        if (mediaPlayer != null) {
                            handler.sendEmptyMessageDelayed(MSG_REPORT_PROGRESS, REPORT_DELAY);
                        }
                        break;

                    case MSG_CHECK_END:
                        checkPlaybackEnd();
                        break;

                    default:
                        break;
                }
            // Returning true marks every message as handled.
            return true;
        }
    }

    // get message parameters
    private String[] buildAudioInfo() {
        // Duration is endTime when one is set, otherwise totalDuration, and the current time is
        // taken live only while playing.
        int _duration = totalDuration;
        int _currentTime;

        if (mediaPlayer.isPlaying()) {
            _currentTime = mediaPlayer.getCurrentPosition();
        }
        else {
            _currentTime = currentTime;
        }

        if (endTime > 0) {
            _duration = endTime;
        }

        AudioManager audioMng = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioMng.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is reported as a fraction of the maximum, for example 7 of 15 gives 0.46666667.
        float _volume = (float) audioMng.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;

        // -1 when no clip was given: no link has that id.
        int _linkId = audioParam != null ? audioParam.linkId : -1;

        // The order is start time, current time, duration, volume, link id and url index, all as
        // strings.
        return new String[]{ String.valueOf(startTime), String.valueOf(_currentTime),
                String.valueOf(_duration), String.valueOf(_volume), String.valueOf(_linkId),
                String.valueOf(urlIndex) };
    }
}
