/*
 * Robolectric tests of the video lesson screen for book 4, run against the book server. open
 * computes full access and the lesson limit as the loading screen does, moves a current lesson
 * beyond the limit back to 1, and builds the activity; video() then fakes preparation with a 3000
 * ms duration. The static helpers hold the app's thread pool behind a latch and later release it
 * while a screen is stopped, and ContentAudioActivityTest uses them as well.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.ecnup.afIkuh2.R;

import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContentVideoTest {
    private BookServer server;
    private ActivityController<ContentVideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 如ViewerLoadingActivity那样打开视频课程（书4） */
    private ContentVideoActivity open() throws Exception {
        BookData book = BookDataCache.getInstance().getBookData(4);
        CourseData course = LessonDataManager.getInstance().getCourseData(4);
        MediaState state = new MediaState();
        state.fullAccess = AccessUtils.hasFullAccess(book);
        // Members with full access get every lesson and others only the trial ones; a saved lesson
        // 2 with a trial limit of 1 restarts at lesson 1.
        state.lessonLimit = state.fullAccess ? course.lessonCount : course.trialLessonCount;
        if (course.currentLessonNo > state.lessonLimit)
            course.currentLessonNo = 1;
        Intent intent = new Intent(MyApplication.instance, ContentVideoActivity.class);
        CourseActivityLauncher.putCourseExtras(intent, book, course, state);
        controller = Robolectric.buildActivity(ContentVideoActivity.class, intent).setup();
        return controller.get();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms for worker threads and also moves the looper clock 50 ms, so
        // time-driven updates such as subtitles advance; 100 rounds give about five seconds of
        // each.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private static ShadowVideoView video(ContentVideoActivity activity) {
        ShadowVideoView video = shadowOf((FullScreenVideoView) activity.findViewById(R.id.vv_content_video));
        // The duration is set before onPrepared fires so the activity sees a 3000 ms video; the
        // listener receives null as the player.
        video.setDuration(3000);
        video.getOnPreparedListener().onPrepared(null);
        return video;
    }

    @Test
    public void memberPlaysCourseFromSavedLessonWithSubtitlesAndPlaylist() throws Exception {
        MyApplication.instance.userConfig = new ThemeConfig();
        MyApplication.instance.userConfig.memberType = 2;
        // Lesson 1 is saved at 1500 ms, and playback must resume from exactly there.
        LessonDataManager.getInstance().savePosition(4, 1, 1500);
        ContentVideoActivity activity = open();
        ShadowVideoView video = video(activity);
        assertTrue(video.getVideoURIString().endsWith("files/books/4/lesson1.mp4"));
        assertEquals(1500, ((FullScreenVideoView) activity.findViewById(R.id.vv_content_video)).getCurrentPosition());

        TextView subtitle = activity.findViewById(R.id.tv_video_subtitle);
        // Polling advances looper time until the subtitle shown is the second line of lesson 1.
        await(() -> "Video lesson 1, second line.".equals(subtitle.getText().toString()));

        Button play = activity.findViewById(R.id.btn_video_play);
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("Play", play.getText().toString());

        activity.findViewById(R.id.btn_video_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout lessons = activity.findViewById(R.id.ll_video_lessons);
        assertEquals(2, lessons.getChildCount());
        assertEquals("2. Lesson Two", ((TextView) lessons.getChildAt(1).findViewById(R.id.tv_lesson_title)).getText().toString());

        Button download = lessons.getChildAt(1).findViewById(R.id.btn_lesson_download);
        download.performClick();
        // The download runs in the background; the button text changes when it completes, and the
        // stored file status becomes 3.
        await(() -> "Downloaded".equals(download.getText().toString()));
        assertEquals(3, LessonDataManager.getInstance().getFileStatus(4, 2));

        // 第1课播完接着播第2课，已下载的从本地文件播放
        video.getOnCompletionListener().onCompletion(null);
        // A downloaded lesson is played by file path instead of by the server URI.
        assertEquals(FileUtil.getLessonFile(4, "lesson2.mp4").getPath(), video.getVideoPath());
        assertEquals("Lesson Two", ((TextView) activity.findViewById(R.id.tv_video_title)).getText().toString());
        assertEquals(2, LessonDataManager.getInstance().getCourseData(4).currentLessonNo);
    }

    @Test
    public void guestStopsAtLockedLessonAfterTrial() throws Exception {
        ContentVideoActivity activity = open();
        ShadowVideoView video = video(activity);
        // This test sets no userConfig, and finishing lesson 1 keeps it loaded and paused and
        // shows the sts_17004 toast instead of moving on.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(video.getVideoURIString().endsWith("files/books/4/lesson1.mp4"));
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(activity.getString(R.string.sts_17004), ShadowToast.getTextOfLatestToast());
    }

    /** Holds every task of the app's thread pool until the returned gate opens. */
    public static CountDownLatch holdAppTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        // With no core threads, an unbounded maximum and a SynchronousQueue, every task gets its
        // own thread at once instead of waiting in a queue, and beforeExecute then parks it until
        // the gate opens.
        MyApplication.instance.threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the task then runs without waiting any further.
                    thread.interrupt();
                }
            }
        };
        // Must be called before the screen opens, since only tasks given to this replaced pool are
        // held.
        return gate;
    }

    /** Sends the screen to the background, lets the held tasks finish there, then brings the same screen back. */
    public static void finishHeldTasksInTheBackground(ActivityController<?> controller, CountDownLatch gate) throws InterruptedException {
        // Pause, save state and stop is the order a screen goes through on its way to the
        // background.
        controller.pause().saveInstanceState(new Bundle()).stop();
        gate.countDown();
        // Half a second of real time for the released threads to finish and post their results
        // while the screen is stopped.
        Thread.sleep(500);
        // restart and resume bring back the same instance, not a new one.
        controller.restart().resume();
    }

    @Test
    public void subtitlesThatArriveWhileInTheBackgroundShowOnReturn() throws Exception {
        CountDownLatch gate = holdAppTasks();
        ContentVideoActivity activity = open();
        video(activity);
        // 字幕任务在后台时切走，任务完成后回到同一界面
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        finishHeldTasksInTheBackground(controller, gate);
        TextView subtitle = activity.findViewById(R.id.tv_video_subtitle);
        await(() -> "Video lesson 1, first line.".equals(subtitle.getText().toString()));
    }
}
