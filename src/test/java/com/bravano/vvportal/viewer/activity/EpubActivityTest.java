package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.viewer.ViewerThemeConfig;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.epub.turning.EpubPageFragment;
import com.ecnup.afIkuh2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import bookserver.BookServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {
    private static final File SAMPLE = new File("stubs/bookserver/data/books/2");

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String json = new String(Files.readAllBytes(new File(SAMPLE, "book.json").toPath()), "UTF-8");
        BookDataCache.getInstance().saveBooks("[" + json + "]");
    }

    /** 按 ViewerLoadingActivity.buildEpubState 的方式填写状态 */
    static EpubViewerState buildState(boolean canReadAll, int trialPageCount) throws Exception {
        BookData book = BookDataCache.getInstance().getBookData(2);
        EpubViewerState s = new EpubViewerState();
        s.book = book;
        s.bookId = 2;
        s.canReadAll = canReadAll;
        s.bookmarks = LessonDataManager.getInstance().getEpubBookmarks(2, -1);
        s.chapterIndex = book.lastPage;
        s.pageProgress = (float) LessonDataManager.getInstance().getEpubReadRecord(2, -1)[1];
        s.trialPageCount = trialPageCount;
        s.fontSize = ViewerThemeConfig.getFontSize();
        s.lineSpacing = ViewerThemeConfig.getLineSpacing();
        s.backgroundColor = ViewerThemeConfig.getBackgroundColor();
        s.textColor = "#333333";
        File file = new File(FileUtil.getRootDir(), "2.epub");
        Files.copy(new File(SAMPLE, "book.epub").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        s.bookPath = file.getPath();
        s.cachePath = new File(FileUtil.getRootDir(), "epubBook/" + s.cacheName).getPath();
        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        s.screenWidth = dm.widthPixels;
        s.screenHeight = dm.heightPixels;
        s.borderTopBottom = (int) MyApplication.instance.getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        s.borderLeftRight = (int) MyApplication.instance.getResources().getDimension(R.dimen.epub_page_border_left_right);
        s.prepare();
        s.isRightToLeft = true;
        return s;
    }

    static EpubActivity open(EpubViewerState state) {
        Intent intent = new Intent(MyApplication.instance, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA", state);
        EpubActivity a = Robolectric.buildActivity(EpubActivity.class, intent).setup().get();
        waitFor(() -> a.bookLoaded && a.isLoaded());
        return a;
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static void tap(EpubActivity a, float x, float y) {
        View v = a.findViewById(R.id.rl_viewer_gesture_view);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(EpubActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 翻页器当前项第一页的正文 */
    static String pageText(EpubActivity a) {
        int item = ((ViewPager) a.findViewById(R.id.vp_viewer_epub)).getCurrentItem();
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof EpubPageFragment && f.getArguments().getInt("spread") == item)
                return ((TextView) f.getView().findViewById(R.id.tv_epub_page_text)).getText().toString();
        }
        return "";
    }

    static String label(EpubActivity a) {
        return ((TextView) a.findViewById(R.id.tv_epub_page_label)).getText().toString();
    }

    /** 等翻页500毫秒后的保存完成 */
    static void waitSaved(EpubActivity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> a.saveTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void turnsThroughBothChaptersSavesProgressAndResumesThere() throws Exception {
        BookServer server = TestServer.start();
        try {
            EpubActivity a = open(buildState(true, 0));
            assertTrue(pageText(a).contains("first chapter"));
            assertEquals("1 / 2", label(a));
            tap(a, 300, 200);
            assertEquals(2, a.state.chapterIndex);
            assertTrue(pageText(a).contains("second chapter"));
            assertEquals("2 / 2", label(a));
            waitSaved(a);
            assertEquals(2, BookDataCache.getInstance().getBookData(2).lastPage);
            assertEquals(0.5F, (float) LessonDataManager.getInstance().getEpubReadRecord(2, -1)[1], 0.001F);
            assertTrue(server.reports().toString().contains("page book=2&page=2"));
            a.onBackPressed();
            assertTrue(a.isFinishing());

            EpubActivity again = open(buildState(true, 0));
            assertEquals(1, ((ViewPager) again.findViewById(R.id.vp_viewer_epub)).getCurrentItem());
            assertTrue(pageText(again).contains("second chapter"));
            tap(again, 20, 200);
            assertEquals(1, again.state.chapterIndex);
        } finally {
            server.stop();
        }
    }
}
