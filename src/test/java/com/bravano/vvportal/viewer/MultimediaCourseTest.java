/*
 * Robolectric tests that drive MultimediaActivity against the one MultimediaService created in
 * setUp. setUp starts the book server and caches its book list. It resets lesson 1's stored
 * position, gives every media source a 3000 ms duration, and makes bindService return this
 * service's binder, so the tests can read the service's fields directly. Each test opens book 5
 * through open, then moves the main looper on with waitFor, play and click. Every test must call
 * open, because tearDown reads activity.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.ecnup.afIkuh2.R;

import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MultimediaCourseTest {
    private BookServer server;
    private Application app;
    private ServiceController<MultimediaService> serviceController;
    private ActivityController<MultimediaActivity> activityController;
    private MultimediaService service;
    private MultimediaActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        // The book list is requested from the server through NetworkUtil, so the server has to be
        // started first.
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        // the database outlives a test: lesson 1 starts from the beginning
        LessonDataManager.getInstance().savePosition(5, 1, 0);
        // MediaInfo takes a duration and a preparation delay: every source lasts 3000 ms and
        // prepares at once. play(1600) lands mid-track and play(3200) runs past the end because of
        // this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not create a bound service itself: it hands out this one's binder.
        serviceController = Robolectric.buildService(MultimediaService.class).create();
        service = serviceController.get();
        // The binder is registered under the service's component name, so the activity's bind
        // connects to this exact instance and not a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MultimediaService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
        // The broadcast bus outlives the test, so the receivers must go with their owners; as
        // on a real close, destroy detaches the running tasks.
        if (!activity.isDestroyed())
            activityController.pause().stop().saveInstanceState(new android.os.Bundle()).destroy();
        serviceController.destroy();
    }

    /** Opens book 5 the way the loading screen does, at the lesson with id lessonId. */
    private void open(int lessonId, int trialLessons) throws Exception {
        CourseData course = LessonDataManager.getInstance().getCourseData(5);
        // The trial count is written both to the course and to the state's lessonLimit so they
        // agree. With open(51, 1), lesson 2 is refused.
        course.trialLessonCount = trialLessons;
        MediaState state = new MediaState();
        state.lessonLimit = trialLessons;
        Intent intent = new Intent(app, MultimediaActivity.class);
        CourseActivityLauncher.putCourseExtras(intent, BookDataCache.getInstance().getBookData(5), course, state);
        // This is a lesson id, not a lesson number. The assertions show that id 51 plays as lesson
        // 1 and 52 as lesson 2.
        intent.putExtra("PLAY_LESSON_ID", lessonId);
        // setup() takes the activity through create, start and resume, so it binds and starts
        // loading before open returns.
        activityController = Robolectric.buildActivity(MultimediaActivity.class, intent).setup();
        activity = activityController.get();
    }

    /**
     * Polls up to 400 times, sleeping 25 ms and then draining the main looper, which gives
     * background work about 10 s of real time to post its results. The final assertTrue fails the
     * test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void play(long ms) {
        // Moves the paused looper's clock ahead by ms, which is how the shadow player's playback
        // time passes. No real time is slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioLessonDownloadsPlaysAndHighlightsItsTranscriptLine() throws Exception {
        open(51, 2);
        waitFor(() -> service.isPlaying());
        assertEquals(1, service.currentLessonNo);
        // Once playback has started, the lesson's mp3 must exist in local storage.
        assertTrue(FileUtil.getLessonFile(5, "books/5/lesson1.mp3").exists());

        // At 1600 ms of the 3000 ms track, the transcript is expected to have moved on to its
        // second row (index 1).
        play(1600);
        ListView transcript = activity.findViewById(R.id.lv_subtitle);
        waitFor(() -> transcript.getCheckedItemPosition() == 1);
        assertEquals("Listen to the tone.", transcript.getItemAtPosition(1));
        // the cover page shows the cover, the background its blurred copy
        ImageView blur = activity.findViewById(R.id.iv_multimedia_blur);
        // The blurred background is set asynchronously, so it is polled. The cover is then checked
        // directly.
        waitFor(() -> blur.getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_cover)).getDrawable());
    }

    @Test
    public void transcriptReadWhileInTheBackgroundIsThereOnReturn() throws Exception {
        open(51, 2);
        ListView first = activity.findViewById(R.id.lv_subtitle);
        // Waiting for all three rows ensures the transcript was fetched before the screen is
        // destroyed.
        waitFor(() -> first.getCount() == 3);
        activityController.pause().stop().destroy();
        // the transcript file is on disk now: reading it is held until the screen is in the background
        CountDownLatch gate = ContentVideoTest.holdAppTasks();
        open(51, 2);
        ContentVideoTest.finishHeldTasksInTheBackground(activityController, gate);
        ListView transcript = activity.findViewById(R.id.lv_subtitle);
        waitFor(() -> transcript.getCount() == 3);
    }

    @Test
    public void playbackAfterTheScreenClosedIsKeptWhenPaused() throws Exception {
        open(51, 2);
        waitFor(() -> service.isPlaying());
        // the system closes the screen; the service plays on until the headphones are unplugged
        activityController.pause().stop().destroy();
        // The service keeps playing for 1500 ms with no screen, so the paused position must be at
        // least 1000.
        play(1500);
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertTrue(service.position >= 1000);
        // The paused position equals the lastPosition stored for the first lesson (index 0), which
        // shows that pausing wrote it to the database.
        assertEquals(service.position, LessonDataManager.getInstance().getCourseData(5).lessons.get(0).lastPosition);
    }

    @Test
    public void nextPlaysTheVideoLessonWithItsSubtitleLine() throws Exception {
        open(51, 2);
        waitFor(() -> service.isPlaying());
        click(R.id.btn_multimedia_next);
        waitFor(() -> service.currentLessonNo == 2 && service.isPlaying());
        // Lesson number 2 is a video lesson, so the screen switches to video mode.
        assertTrue(activity.isVideoMode());

        play(1600);
        TextView subtitle = activity.findViewById(R.id.tv_video_subtitle);
        // getText returns a CharSequence, hence contentEquals. The subtitle changes
        // asynchronously, so it is polled.
        waitFor(() -> "Video lesson 1, second line.".contentEquals(subtitle.getText()));
    }

    @Test
    public void repeatModeTwoReplaysTheLessonAtItsEnd() throws Exception {
        open(52, 2);
        // The mode is chosen before playback starts.
        click(R.id.btn_multimedia_repeat_mode);
        waitFor(() -> service.isPlaying());
        play(3200);
        // After the 3000 ms end, a small position with lesson 2 still current shows that the same
        // lesson restarted rather than moving on.
        waitFor(() -> service.isPlaying() && service.position < 1000);
        assertEquals(2, service.currentLessonNo);
    }

    @Test
    public void playlistPlaysTheChosenLesson() throws Exception {
        open(51, 2);
        waitFor(() -> service.isPlaying());
        click(R.id.btn_multimedia_play_list);
        ListView list = activity.findViewById(R.id.lv_playlist);
        // Row 1 of the playlist is lesson number 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> service.currentLessonNo == 2 && service.isPlaying());
    }

    @Test
    public void backClosesThePlaylistFirstThenStopsTheService() throws Exception {
        open(52, 2);
        waitFor(() -> service.isPlaying());
        click(R.id.btn_multimedia_play_list);
        assertNotNull(activity.findViewById(R.id.lv_playlist));

        click(R.id.btn_multimedia_back);
        // The first back press only removes the playlist view and leaves the activity open.
        assertNull(activity.findViewById(R.id.lv_playlist));
        assertFalse(activity.isFinishing());

        click(R.id.btn_multimedia_back);
        assertTrue(activity.isFinishing());
        // The second back press finishes the activity and stops the service; the shadow
        // application records the stopService call.
        assertEquals(MultimediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lessonsPastTheTrialLimitAreRefusedUnlessTheCourseIsFree() throws Exception {
        open(51, 1);
        waitFor(() -> service.isPlaying());
        click(R.id.btn_multimedia_next);
        // With a one-lesson trial, next leaves lesson 1 current and the play button stays usable.
        assertEquals(1, service.currentLessonNo);
        assertTrue(activity.findViewById(R.id.btn_multimedia_play).isClickable());

        // the book info refresh of a free course (payType 3) opens every lesson; the viewer's own
        // refresh has landed first
        Field refresh = BaseViewerActivity.class.getDeclaredField("videoInfoTask");
        refresh.setAccessible(true);
        ((AsyncTask<?, ?, ?>) refresh.get(activity)).get();
        shadowOf(Looper.getMainLooper()).idle();
        BookData free = BookDataCache.getInstance().getBookData(5);
        free.payType = 3;
        activity.onBookDataLoaded(free);
        click(R.id.btn_multimedia_next);
        // With the course now free, the same click reaches lesson 2.
        waitFor(() -> service.currentLessonNo == 2 && service.isPlaying());
    }

    @Test
    public void pausesWhenHeadphonesAreUnpluggedAndWhenFocusIsLost() throws Exception {
        open(52, 2);
        waitFor(() -> service.isPlaying());
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast goes through the service's context; idling delivers it to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());

        click(R.id.btn_multimedia_play);
        assertTrue(service.isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Calls the focus listener the service registered with AudioManager directly. The
        // assertion follows with no idle, so the pause happens inside the listener call.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
    }
}
