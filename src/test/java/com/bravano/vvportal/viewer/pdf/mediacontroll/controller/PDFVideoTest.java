/*
 * Robolectric tests of a PDF book's page video. A tap on a hot area of page 2 in BookActivity
 * launches PDFVideoActivity, and the tests check its video source, play button, seek bar,
 * subtitles, download button and back-press hand-off. setUp mounts storage, starts the test
 * server, caches the book list and starts downloading book 1, then waits for its pages.json.
 * FileImageShadow replaces ImageView.setImageURI in every test here so that local cover files
 * become real bitmaps. The video view is reached through MyApplication.instance.cachedView, and
 * its ShadowVideoView is used to set the duration, fire the prepared callback and read the
 * playback state.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.ContentVideoTest;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.fragment.VideoControlFragment;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PDFVideoTest.FileImageShadow.class)
public class PDFVideoTest {
    /** 宿主的图片解码：本地文件的封面按设备那样解成位图（Robolectric的ImageDecoder读不了文件） */
    @Implements(ImageView.class)
    public static class FileImageShadow extends ShadowView {
        /**
         * Robolectric injects the ImageView this shadow belongs to, so the bitmap is set on the
         * real view.
         */
        @RealObject
        private ImageView image;

        @Implementation
        protected void setImageURI(Uri uri) {
            // Only the URI's path is used, so this serves URIs that point at files on disk.
            image.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    private BookServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        // Caching the server's book list lets pageVideoIntent read book 1 from BookDataCache
        // later.
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        DownloadManager.getInstance().startDownload(1, "books/1/", 0);
        File pages = new File(FileUtil.getBookPath(1), "pages.json");
        // The wait ends once pages.json exists, so every test starts with book 1's page data on
        // disk.
        ContentVideoTest.await(pages::exists);
    }

    @After
    public void tearDown() {
        // No null check is needed here, since no test in this class stops the server.
        server.stop();
    }

    /** 在PDF书（书1）第2页点视频热区，返回阅读界面启动PDFVideoActivity的intent */
    private static Intent pageVideoIntent() {
        // The state is built by hand to open BookActivity directly on page 2 of book 1's 4 pages,
        // with a 600 by 800 original page size, without going through the loading screen.
        PdfState state = new PdfState();
        state.bookId = 1;
        state.book = BookDataCache.getInstance().getBookData(1);
        state.totalPageCount = 4;
        state.pageCount = 4;
        state.currentPage = 2;
        state.originalWidth = 600;
        state.originalHeight = 800;
        state.bookPath = FileUtil.getBookPath(1);
        BookActivity book = Robolectric.buildActivity(BookActivity.class,
                new Intent(MyApplication.instance, BookActivity.class).putExtra("KEY_PDF_STATE_DATA", state)).setup().get();
        // 600 ms of looper time lets posted layout work run, so bookState holds the displayed
        // page's position and size before they are read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View gesture = book.findViewById(R.id.rl_viewer_gesture_view);
        // The tap lands 20% across and 90% down the displayed page, where the page video's hot
        // area is expected; a page at left 0 that is 600 wide gives x = 120.
        float x = book.bookState.pageLeft + 0.2f * book.bookState.pageWidth;
        float y = book.bookState.pageTop + 0.9f * book.bookState.pageHeight;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and place form a tap, and each event is recycled once
        // it has been dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            gesture.dispatchTouchEvent(e);
            e.recycle();
        }
        // 400 ms lets the tap be handled and the video activity be started before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(book).getNextStartedActivity();
    }

    @Test
    public void pageVideoPlaysSeeksShowsSubtitlesDownloadsAndHandsBackPosition() throws Exception {
        PDFVideoActivity activity = Robolectric.buildActivity(PDFVideoActivity.class, pageVideoIntent()).setup().get();
        // The video view is taken from the application's cachedView rather than looked up in the
        // layout.
        FullScreenVideoView view = (FullScreenVideoView) MyApplication.instance.cachedView;
        ShadowVideoView video = shadowOf(view);
        // Before any download, the video streams from the server's files URL.
        assertEquals(NetworkUtil.serverUrl("files/books/1/video_12.mp4"), video.getVideoURIString());
        // Robolectric plays no media, so the duration is set and the prepared callback is fired by
        // hand, and that starts playback.
        video.setDuration(3000);
        video.getOnPreparedListener().onPrepared(null);
        TextView subtitle = activity.findViewById(R.id.tv_video_subtitle);
        ContentVideoTest.await(() -> "Page video, first line.".equals(subtitle.getText().toString()));

        activity.findViewById(R.id.btn_video_play).performClick();
        // The play button toggles, so a click after prepare pauses playback.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        VideoControlFragment control = CourseActivityLauncher.findVideoControlFragment(activity.getFragmentManager());
        SeekBar bar = activity.findViewById(R.id.sb_video_progress);
        // Start, change and stop tracking replay a user drag: progress 75000 must seek to 2250 ms,
        // that is 75000 / 100000 of the 3000 ms duration.
        control.onStartTrackingTouch(bar);
        bar.setProgress(75000);
        control.onProgressChanged(bar, 75000, true);
        control.onStopTrackingTouch(bar);
        assertEquals(2250, view.getCurrentPosition());
        // At 2250 ms the subtitle shown must be the last line.
        ContentVideoTest.await(() -> "Page video, last line.".equals(subtitle.getText().toString()));

        // The download button saves video_12.mp4 into book 1's folder, and its label reaches 100%
        // when the download is done.
        activity.findViewById(R.id.btn_video_download).performClick();
        TextView progress = activity.findViewById(R.id.tv_video_download_progress);
        ContentVideoTest.await(() -> "100%".equals(progress.getText().toString()));
        assertTrue(new File(FileUtil.getBookPath(1), "video_12.mp4").exists());

        // 播放器走到2700 ms，没有再拖动：交回的是播放器的位置
        view.seekTo(2700);
        // Back press must detach the shared video view and store video 12's state in
        // MediaControlController, with 2 in the first slot and the 2700 ms position in the second.
        activity.onBackPressed();
        assertNull(view.getParent());
        int[] state = MediaControlController.getInstance().videoStates.get(12);
        assertEquals(2, state[0]);
        assertEquals(2700, state[1]);
    }

    @Test
    public void subtitlesThatArriveWhileInTheBackgroundShowOnReturn() throws Exception {
        // The intent is made before tasks are held, so the reader and the tap run as they do in
        // the first test.
        Intent intent = pageVideoIntent();
        // The tasks held by this latch are released by finishHeldTasksInTheBackground together
        // with the controller, and the first subtitle line must still appear afterwards.
        CountDownLatch gate = ContentVideoTest.holdAppTasks();
        ActivityController<PDFVideoActivity> controller = Robolectric.buildActivity(PDFVideoActivity.class, intent).setup();
        ShadowVideoView video = shadowOf((FullScreenVideoView) MyApplication.instance.cachedView);
        video.setDuration(3000);
        video.getOnPreparedListener().onPrepared(null);
        ContentVideoTest.finishHeldTasksInTheBackground(controller, gate);
        TextView subtitle = controller.get().findViewById(R.id.tv_video_subtitle);
        ContentVideoTest.await(() -> "Page video, first line.".equals(subtitle.getText().toString()));
    }
}
