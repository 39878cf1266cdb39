/*
 * Robolectric tests of ViewerLoadingActivity, the screen that receives KEY_BOOK_ID and
 * KEY_BOOK_TYPE, fetches the book from a local BookServer and starts the viewer that matches the
 * type before finishing itself. setUp gives each test a fresh server and a completed sync.
 * tearDown stops the server unless the test has already stopped it and cleared the field. Loading
 * ends asynchronously, so tests go through waitForViewer, which alternates virtual main-looper
 * time with real sleeps until an activity start is recorded; open wraps this for one id and type.
 * Offline cases rely on books already downloaded and on JSON saved straight into BookDataCache.
 */
package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.SyncTask;
import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.ecnup.afIkuh2.R;

import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewerLoadingActivityTest {
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        // run() is called directly on the test thread, so the sync has finished before any test
        // starts.
        new SyncTask(MyApplication.instance).run();
    }

    @After
    public void tearDown() {
        // Tests that stop the server themselves set this field to null, which skips a second stop
        // here.
        if (server != null)
            server.stop();
    }

    /** Waits for the loading screen to start a viewer, driving the main looper meanwhile. */
    private Intent waitForViewer(Activity loading) throws InterruptedException {
        // At most 100 rounds, each of 100 ms of looper time plus 50 ms of real sleep, so a viewer
        // that never starts costs at least 5 s of real time before null is returned.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each started viewer is seen
            // only once.
            Intent next = shadowOf(loading).getNextStartedActivity();
            if (next != null)
                return next;
            // The real sleep gives threads other than the main looper time to make progress
            // between idles.
            Thread.sleep(50);
        }
        return null;
    }

    private Intent open(int bookId, int bookType) throws InterruptedException {
        Intent intent = new Intent().putExtra("KEY_BOOK_ID", bookId).putExtra("KEY_BOOK_TYPE", bookType);
        ActivityController<ViewerLoadingActivity> screen = Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup();
        Intent viewer = waitForViewer(screen.get());
        // Destroying the screen stops repeated open calls within one test from leaving earlier
        // loading screens alive.
        screen.destroy();
        return viewer;
    }

    @Test
    public void tappingThePdfBookDownloadsItAndOpensTheReader() throws Exception {
        BookSetActivity main = Robolectric.buildActivity(BookSetActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_books);
        // A click on row 0 of the book list is expected to start the loading screen for book 1.
        list.performItemClick(null, 0, 0);
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(1, loading.getIntExtra("KEY_BOOK_ID", -1));
        // The intent that the book list produced is passed in unchanged, so its extras are the
        // ones under test.
        ViewerLoadingActivity screen = Robolectric.buildActivity(ViewerLoadingActivity.class, loading).setup().get();
        Intent viewer = waitForViewer(screen);
        assertEquals(BookActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.tv_progress)).getText().toString());
        PdfState state = (PdfState) viewer.getSerializableExtra("KEY_PDF_STATE_DATA");
        // Book 1 has 4 pages and the reader starts on page 1.
        assertEquals(4, state.pageCount);
        assertEquals(1, state.currentPage);
        assertNotNull(state.book);
        assertTrue(screen.isFinishing());
        // BookServer records each report as kind, query and body joined by spaces, so this looks
        // for an open report whose text names bookId=1.
        assertTrue(server.reports().stream().anyMatch(r -> r.startsWith("open ") && r.contains("bookId=1")));
    }

    @Test
    public void eachTypeOpensItsViewer() throws Exception {
        // Book ids 2 to 5 are opened with types 1 to 4, and each type must start a different
        // viewer.
        assertEquals(EpubActivity.class.getName(), open(2, 1).getComponent().getClassName());
        assertEquals(ContentAudioActivity.class.getName(), open(3, 2).getComponent().getClassName());
        assertEquals(ContentVideoActivity.class.getName(), open(4, 3).getComponent().getClassName());
        Intent multimedia = open(5, 4);
        assertEquals(MultimediaActivity.class.getName(), multimedia.getComponent().getClassName());
        // Multimedia also receives the course data and a lesson id to play.
        assertNotNull(multimedia.getSerializableExtra("KEY_COURSE_DATA"));
        assertTrue(multimedia.hasExtra("PLAY_LESSON_ID"));
    }

    @Test
    public void noBookIdOrFailedDownloadClosesTheScreen() throws Exception {
        // With no book id the screen finishes during setup, without waiting for anything.
        ViewerLoadingActivity noId = Robolectric.buildActivity(ViewerLoadingActivity.class, new Intent()).setup().get();
        assertTrue(noId.isFinishing());
        // Stopping the server before book 1 is opened makes its download fail, and that must also
        // finish the screen without starting a viewer.
        server.stop();
        server = null;
        Intent intent = new Intent().putExtra("KEY_BOOK_ID", 1).putExtra("KEY_BOOK_TYPE", 0);
        ViewerLoadingActivity offline = Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup().get();
        assertNull(waitForViewer(offline));
        assertTrue(offline.isFinishing());

        // Book 3 is stored with no files, so opening it must start nothing and show the sts_14021
        // toast.
        BookDataCache.getInstance().saveBookJson(3, "{\"id\":3,\"type\":2,\"name\":\"Empty\"}");
        assertNull(open(3, 2));
        assertEquals(MyApplication.instance.getString(R.string.sts_14021), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialBooksOpenOnlyTheirTrialPagesUnlessFree() throws Exception {
        // This first open, made while the server is up, downloads book 1 so that the later opens
        // can work offline from its saved files.
        open(1, 0);
        server.stop();
        server = null;
        // The JSON stops right after payType, so each case appends its own value and the closing
        // brace.
        String config = "{\"id\":1,\"type\":0,\"pageCount\":4,\"trialPageCount\":2,\"pageWidth\":600,\"pageHeight\":800,"
                + "\"files\":[\"page_1.jpg\"],\"payType\":";
        BookDataCache.getInstance().saveBookJson(1, config + "0}");
        // payType 0 limits the reader to trialPageCount, which is 2 of the 4 pages.
        assertEquals(2, ((PdfState) open(1, 0).getSerializableExtra("KEY_PDF_STATE_DATA")).pageCount);
        BookDataCache.getInstance().saveBookJson(1, config + "3}");
        // payType 3 gives the full pageCount of 4.
        assertEquals(4, ((PdfState) open(1, 0).getSerializableExtra("KEY_PDF_STATE_DATA")).pageCount);
    }
}
