/*
 * Robolectric tests of the audio lesson screen for book 3, with a LessonAudioPlayService instance
 * built by the test and bound in place of a system one. setUp starts the book server, caches the
 * book list, resets the saved positions of lessons 1 and 2, and registers both lesson URLs with
 * ShadowMediaPlayer as 3000 ms files that take 100 ms to prepare. open builds the course extras
 * the way the loading screen does and keeps a parcelled copy of the intent for recreation. Tests
 * then press buttons and advance main looper time, checking titles, the play icon, the current
 * lesson and the service's playing state.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.helper.AppMode;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.state.MediaState;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContentAudioActivityTest {
    private BookServer server;
    private LessonAudioPlayService service;
    private ContentAudioActivity activity;
    private ActivityController<ContentAudioActivity> controller;
    /** The intent as the system keeps it: a parcelled copy of what the loading screen sent */
    private Intent sent;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        // Fills the book cache from the server so open can look up book 3.
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        // the database outlives a test: start each one at lesson 1 from the beginning
        LessonDataManager.getInstance().savePosition(3, 2, 0);
        LessonDataManager.getInstance().savePosition(3, 1, 0);
        for (int no = 1; no <= 2; no++)
            ShadowMediaPlayer.addMediaInfo(source(no), new ShadowMediaPlayer.MediaInfo(3000, 100));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(LessonAudioPlayService.class).create().get();
        // Any bindService call for this component now receives this service's binder, so the
        // activity and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LessonAudioPlayService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static DataSource source(int lessonNo) {
        // The URL must match exactly what the activity plays, or the registered media info and
        // exceptions do not apply; lesson 2 gives files/books/3/lesson2.mp3.
        return DataSource.toDataSource(NetworkUtil.serverUrl("files/books/3/lesson" + lessonNo + ".mp3"));
    }

    /** Opens the sample audio course with the extras the loading screen puts (trial lessons as given). */
    private void open(int trialLessonCount) throws Exception {
        CourseData course = LessonDataManager.getInstance().getCourseData(3);
        // Both the course and the media state get the trial count, so open(1) limits playback to
        // lesson 1.
        course.trialLessonCount = trialLessonCount;
        MediaState mediaState = new MediaState();
        mediaState.lessonLimit = trialLessonCount;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentAudioActivity.class);
        CourseActivityLauncher.putCourseExtras(intent, BookDataCache.getInstance().getBookData(3), course, mediaState);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy is made before setup, so it is independent of any change the first activity
        // makes to its intent.
        sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        controller = Robolectric.buildActivity(ContentAudioActivity.class, intent).setup();
        activity = controller.get();
        // 1100 ms of looper time lets the start-up work, including the 100 ms preparation, run
        // before anything is asserted.
        idle(1100);
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every task that falls due,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background tasks run on real threads: idles the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds of real time for the worker threads.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The 200 ms idle covers the 100 ms preparation that a lesson change starts.
        idle(200);
    }

    private int playIcon() {
        // Compares the resource id the button's drawable was created from against the play and
        // pause mipmaps.
        return shadowOf(((ImageView) activity.findViewById(R.id.btn_audio_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensCurrentLessonPlaysAndPauses() throws Exception {
        open(2);
        assertTrue(service.isPlaying());
        assertEquals("Sample Audio Course", text(R.id.tv_audio_title));
        assertEquals("Lesson One", text(R.id.tv_lesson_page_title));
        assertEquals("Next: Lesson Two", text(R.id.tv_lesson_page_next));
        assertEquals(R.mipmap.btn_audio_pause, playIcon());

        click(R.id.btn_audio_play);
        assertFalse(service.isPlaying());
        assertEquals(R.mipmap.btn_audio_play, playIcon());
        click(R.id.btn_audio_play);
        assertTrue(service.isPlaying());
        assertEquals(R.mipmap.btn_audio_pause, playIcon());
    }

    @Test
    public void nextAndPreviousChangeLessonAndTitle() throws Exception {
        open(2);
        click(R.id.btn_audio_next);
        assertEquals("Lesson Two", text(R.id.tv_lesson_page_title));
        assertEquals("This is the last lesson.", text(R.id.tv_lesson_page_next));
        assertEquals(2, activity.course.currentLessonNo);
        assertTrue(service.isPlaying());

        click(R.id.btn_audio_pre);
        assertEquals("Lesson One", text(R.id.tv_lesson_page_title));
        assertEquals(1, activity.course.currentLessonNo);
    }

    @Test
    public void recreationKeepsTheLessonMovedTo() throws Exception {
        open(2);
        click(R.id.btn_audio_next);
        // 系统重建：新实例拿到保存的状态和当初的intent
        Bundle saved = new Bundle();
        // The old instance is fully torn down; the new one gets the saved Bundle and the parcelled
        // intent, while the test's service lives on and must also be on lesson 2.
        controller.pause().saveInstanceState(saved).stop().destroy();
        activity = Robolectric.buildActivity(ContentAudioActivity.class, sent).setup(saved).get();
        idle(1100);
        assertEquals(2, activity.course.currentLessonNo);
        assertEquals(2, service.getCourse().currentLessonNo);
    }

    @Test
    public void repeatButtonSwitchesModeAndShowsHint() throws Exception {
        open(2);
        TextView hint = (TextView) activity.findViewById(R.id.tv_audio_hint);
        // Each press switches between repeat modes 2 and 1, saved through AppMode, and slides the
        // hint in with its text; after 3500 ms its translation is back at 0.
        click(R.id.btn_audio_repeat_switch);
        assertEquals(2, AppMode.getRepeatMode());
        assertEquals("Repeat this lesson", hint.getText().toString());
        assertEquals(activity.getResources().getDimension(R.dimen.tv_audio_hint), hint.getTranslationY(), 0.1f);
        idle(3500);
        assertEquals(0f, hint.getTranslationY(), 0.1f);

        click(R.id.btn_audio_repeat_switch);
        assertEquals(1, AppMode.getRepeatMode());
        assertEquals("Play lessons in order", hint.getText().toString());
    }

    @Test
    public void lessonEndRepeatsOrGoesOnByRepeatMode() throws Exception {
        AppMode.saveRepeatMode(2);
        open(2);
        // 3200 ms passes the end of the 3000 ms lesson; in mode 2 it starts over on lesson 1 and
        // keeps playing.
        idle(3200);
        assertEquals(1, activity.course.currentLessonNo);
        assertTrue(service.isPlaying());

        AppMode.saveRepeatMode(1);
        // In mode 1 the next end moves on to lesson 2, and the end after that, on the last lesson,
        // stops playback with a toast.
        idle(3200);
        assertEquals(2, activity.course.currentLessonNo);
        assertEquals("Lesson Two", text(R.id.tv_lesson_page_title));
        idle(3200);
        assertFalse(service.isPlaying());
        assertEquals("This is the last lesson.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistListsLessonsAndPlaysTheChosenOne() throws Exception {
        open(2);
        click(R.id.btn_audio_playlist);
        ListView list = (ListView) activity.getFragmentManager().findFragmentByTag("frag_audio_playlist")
                .getView().findViewById(R.id.lv_playlist);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(200);
        assertEquals(2, activity.course.currentLessonNo);
        assertEquals("Lesson Two", text(R.id.tv_lesson_page_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void lessonTextShowsTheLineAtThePositionAndOnlyItsOwnLesson() throws Exception {
        open(2);
        // audioFile is set by background work; waiting for it keeps the later checks from racing
        // that work.
        waitFor(() -> activity.audioFile != null);
        click(R.id.btn_audio_play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sb_content_audio);
        // Seeks to the middle of the 3000 ms lesson, which the time label shows as 00:01.
        seekBar.setProgress(seekBar.getMax() / 2);
        // The fragment tag joins the pager id with the page index 1.
        ListView lines = (ListView) activity.getFragmentManager()
                .findFragmentByTag("lesson_page:" + R.id.vp_content_audio + ":1").getView();
        // Checked row 1 is the line at the seek position; the list holds lesson 1's three lines.
        waitFor(() -> lines.getCheckedItemPosition() == 1);
        assertEquals(3, lines.getCount());
        assertEquals("Listen to the tone.", lines.getItemAtPosition(1));
        assertEquals("00:01", text(R.id.tv_audio_cur_time));

        // the next lesson's text is missing on the server: its text page keeps no line of lesson 1
        activity.course.lessons.get(1).subtitleFileName = "books/3/lesson2.txt";
        activity.course.lessons.get(1).subtitleType = 1;
        // Once lesson 2 is current the list must be empty rather than keep lesson 1's lines.
        click(R.id.btn_audio_next);
        waitFor(() -> activity.course.currentLessonNo == 2 && lines.getCount() == 0);
    }

    @Test
    public void lessonTextFetchedWhileInTheBackgroundIsThereOnReturn() throws Exception {
        // Blocks the app's worker tasks before the screen opens, so they finish only after it has
        // gone to the background.
        CountDownLatch gate = ContentVideoTest.holdAppTasks();
        open(2);
        ContentVideoTest.finishHeldTasksInTheBackground(controller, gate);
        waitFor(() -> activity.audioFile != null);
    }

    @Test
    public void trialLimitKeepsLaterLessonsLocked() throws Exception {
        open(1);
        click(R.id.btn_audio_next);
        assertEquals(1, activity.course.currentLessonNo);
        assertEquals("Lesson One", text(R.id.tv_lesson_page_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playErrorShowsMessage() throws Exception {
        // Playing lesson 2's URL throws, so moving to it leaves the service stopped and shows a
        // toast.
        ShadowMediaPlayer.addException(source(2), new IOException("broken"));
        open(2);
        click(R.id.btn_audio_next);
        assertFalse(service.isPlaying());
        assertEquals("This lesson cannot be played.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStopsTheServiceAndCloses() throws Exception {
        open(2);
        // Back must finish the screen, stop playback and issue a stopService for
        // LessonAudioPlayService.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(service.isPlaying());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(LessonAudioPlayService.class.getName(), stopped.getComponent().getClassName());
    }
}
