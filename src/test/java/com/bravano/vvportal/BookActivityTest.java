/*
 * Exercises the book viewer under Robolectric against a local BookServer. Each test downloads book
 * 1, resets its last page and bookmarks, and opens BookActivity with a PdfState filled in as the
 * loading screen does. It then drives the viewer with toolbar clicks, synthetic touches and
 * broadcasts. Robolectric's main looper runs only when advanced, so each action is followed by
 * idle() to let posted work, page-turn animations and playback timers run. The book is treated as
 * 4 pages of 600x800, and a readable count below 4 models a trial. The last test checks PageUtil's
 * landscape spread arithmetic directly.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.dialog.AudioProgressFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaState;
import com.bravano.vvportal.viewer.pdf.search.CustomSearchView;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdf.util.PageUtil;
import com.ecnup.afIkuh2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private BookServer server;
    /**
     * Null whenever no activity is open; close() and tearDown both use it, so an activity left
     * open is always torn down.
     */
    private ActivityController<BookActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before anything touches book files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The book table is saved from the running server, so book 1 is in the cache before
        // pdfState reads it.
        server = TestServer.start();
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        // 书籍文件由下载管理器从书籍服务器取到书籍目录
        DownloadManager.getInstance().startDownload(1, "books/1/", 0);
        // The download runs on its own; the test waits for pages.json as the sign that the book's
        // files are in place.
        waitFor(new File(FileUtil.getBookPath(1), "pages.json"));
        // 数据库跨测试保留：从第 1 页、无书签开始
        BookDataCache.getInstance().saveLastPage(1, 1);
        // Removes every bookmark currently stored for book 1.
        for (int page : BookCacheCleaner.getInstance().getBookmarks(1, 0)) BookCacheCleaner.getInstance().removeBookmark(page, 1, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        // Tests that already called close() leave controller null, so nothing is torn down twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s of real time, then fails with the file's name.
        // The following idle(0) runs callbacks the download has already queued.
        for (int i = 0; i < 200 && !file.exists(); i++) Thread.sleep(25);
        assertTrue(file + " missing", file.exists());
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the virtual clock by ms and runs every main-thread task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 和 ViewerLoadingActivity.buildPdfState 一样填写 */
    private static PdfState pdfState(int readable) {
        BookData book = BookDataCache.getInstance().getBookData(1);
        PdfState state = new PdfState();
        state.bookId = 1;
        state.book = book;
        state.openTime = (int) (System.currentTimeMillis() / 1000L);
        state.bookmarks = BookCacheCleaner.getInstance().getBookmarks(1, 0);
        state.totalPageCount = 4;
        state.pageCount = readable;
        // Opens at the saved page only if it is readable: a lastPage of 3 with 2 readable pages
        // opens at page 1.
        state.currentPage = book.lastPage <= readable ? book.lastPage : 1;
        state.originalWidth = 600;
        state.originalHeight = 800;
        state.bookPath = FileUtil.getBookPath(1);
        return state;
    }

    private BookActivity open(PdfState state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra("KEY_PDF_STATE_DATA", state);
        // setup() runs through resume, and the 600 ms idle gives loading and the first layout time
        // to finish.
        controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
        idle(600);
        return controller.get();
    }

    private void close() {
        controller.pause().stop().destroy();
        controller = null;
    }

    private static String pageText(BookActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_tool_bar_page)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        // The event is built with metaState 0 and recycled right away, since dispatchTouchEvent
        // handles it synchronously.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** 点一下，等过双击时限 */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(view, MotionEvent.ACTION_UP, x, y, t, t + 50);
        // 400 ms is longer than the standard 300 ms double-tap timeout, so the single tap is
        // confirmed before the next step.
        idle(400);
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 300, 200, t, t);
        // The finger moves to x 250, 200 and on to 50 in 10 ms steps and lifts at 30: about 270 px
        // leftward in 60 ms, a fast swipe toward the next item.
        for (int i = 1; i <= 5; i++) touch(view, MotionEvent.ACTION_MOVE, 300 - 50 * i, 200, t, t + 10 * i);
        touch(view, MotionEvent.ACTION_UP, 30, 200, t, t + 60);
        // One second lets the page turn settle and the page-change callbacks run.
        idle(1000);
    }

    @Test
    public void opensOnSavedPageAndTurnsBySwipeAndToolbar() {
        // Saved after setUp's reset, so the viewer opens at page 2, which is item 1 when each item
        // holds one page.
        BookDataCache.getInstance().saveLastPage(1, 2);
        BookActivity activity = open(pdfState(4));
        ViewerBookPager pager = activity.findViewById(R.id.vp_viewer_book);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 4", pageText(activity));

        // The swipe goes to the gesture overlay, not the pager, and still moves to item 2, which
        // is page 3.
        swipeLeft(activity.findViewById(R.id.rl_viewer_gesture_view));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, activity.bookState.currentPage);

        // The next button moves from page 3 to page 4, the last page, and the saved last page
        // follows once the turn stops.
        activity.findViewById(R.id.btn_tool_bar_next).performClick();
        idle(600);
        assertEquals("4 / 4", pageText(activity));
        // 翻页停下后记下阅读页
        assertEquals(4, BookDataCache.getInstance().getBookData(1).lastPage);
    }

    @Test
    public void trialStopsAtReadablePages() {
        BookActivity activity = open(pdfState(2));
        ViewerBookPager pager = activity.findViewById(R.id.vp_viewer_book);
        // The adapter holds only the readable count of items, so the pager cannot move past page
        // 2.
        assertEquals(2, pager.getAdapter().getCount());
        activity.findViewById(R.id.btn_tool_bar_next).performClick();
        idle(600);
        // The second click at the last readable page leaves the counter at "2 / 2".
        activity.findViewById(R.id.btn_tool_bar_next).performClick();
        idle(600);
        assertEquals("2 / 2", pageText(activity));
        // 第 3 页的页码热区和搜索都到不了试读之外
        activity.onPageLink("3");
        idle(600);
        assertEquals(2, activity.bookState.currentPage);
    }

    @Test
    public void bookmarkTogglesAndSurvivesReopening() {
        BookActivity activity = open(pdfState(4));
        View bookmark = activity.findViewById(R.id.btn_tool_bar_bookmark);
        // Bookmarks the current page 1; the cache reflects it at once, with no idling.
        bookmark.performClick();
        assertEquals(1, BookCacheCleaner.getInstance().getBookmarks(1, 0).size());
        close();

        // Reopening builds a new PdfState, which reads bookmarks from the cache, so the check
        // covers persistence rather than memory.
        activity = open(pdfState(4));
        assertTrue(activity.bookState.bookmarks.contains(1));
        int on = activity.getResources().getColor(R.color.pdf_bookmark_on);
        bookmark = activity.findViewById(R.id.btn_tool_bar_bookmark);
        // The button shows the bookmark state through its background ColorDrawable.
        assertEquals(on, ((ColorDrawable) bookmark.getBackground()).getColor());
        bookmark.performClick();
        assertTrue(BookCacheCleaner.getInstance().getBookmarks(1, 0).isEmpty());
    }

    @Test
    public void searchListsPageAndJumpsToIt() {
        BookActivity activity = open(pdfState(4));
        activity.findViewById(R.id.btn_tool_bar_search).performClick();
        idle(100);
        CustomSearchView field = activity.findViewById(R.id.et_search_keyword);
        field.setText("three");
        // The result label joins the page number with the matching page text.
        activity.findViewById(R.id.btn_search_go).performClick();
        ListView results = activity.findViewById(R.id.lv_search_results);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Page 3: Three", results.getAdapter().getItem(0));

        // Clicking the result jumps to page 3 and shows the search navigation arrow.
        results.performItemClick(null, 0, 0);
        idle(600);
        assertEquals(3, activity.bookState.currentPage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_search_left).getVisibility());
    }

    @Test
    public void bookmarksTabListsEachPageOnceWhenRevisited() {
        // Added out of order, 4 before 2. Position 1 later opens page 4, so the list shows page 2
        // then page 4, each once even after the tab is revisited.
        BookCacheCleaner.getInstance().addBookmark(4, 1, 0);
        BookCacheCleaner.getInstance().addBookmark(2, 1, 0);
        BookActivity activity = open(pdfState(4));
        activity.findViewById(R.id.btn_tool_bar_menu).performClick();
        idle(0);
        // The menu fragment's root view; its first child holds the tab buttons, which the loop
        // clicks by index.
        ViewGroup menu = (ViewGroup) activity.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu").getView();
        // 书签 -> 页面 -> 书签
        for (int tab : new int[]{1, 0, 1}) {
            ((ViewGroup) menu.getChildAt(0)).getChildAt(tab).performClick();
            idle(0);
        }
        // The content frame's first child is the list of the tab currently shown.
        ListView list = (ListView) ((ViewGroup) menu.findViewById(R.id.fl_viewer_menu_content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        idle(600);
        assertEquals(4, activity.bookState.currentPage);
    }

    @Test
    public void linksJumpToPageAndKeyword() {
        BookActivity activity = open(pdfState(4));
        View gesture = activity.findViewById(R.id.rl_viewer_gesture_view);
        // The page area is in screen coordinates, so taps are aimed as fractions of the page size
        // from its top-left corner.
        float top = activity.bookState.pageTop, w = activity.bookState.pageWidth, h = activity.bookState.pageHeight;
        // 第 1 页左下的页码热区 -> 第 3 页
        tap(gesture, activity.bookState.pageLeft + 0.2f * w, top + 0.9f * h);
        idle(600);
        assertEquals(3, activity.bookState.currentPage);

        // 关键词热区只有两段时也跳，以该页第一个结果为焦点
        activity.onKeywordLink("4&qiuheti&Four");
        idle(600);
        assertEquals(4, activity.bookState.currentPage);
        // The search focus is placed on a result from page 4.
        assertEquals(4, activity.getTaskHolder().getFocusResult().getPageNo());
        // With a non-numeric first field the viewer stays on page 4.
        activity.onKeywordLink("x&qiuheti&Four");
        idle(600);
        assertEquals(4, activity.bookState.currentPage);
    }

    @Test
    public void audioLinkPlaysToEndMarkAndBackStopsService() throws Exception {
        BookActivity activity = open(pdfState(4));
        View gesture = activity.findViewById(R.id.rl_viewer_gesture_view);
        float top = activity.bookState.pageTop, w = activity.bookState.pageWidth, h = activity.bookState.pageHeight;
        // The tap at 75% across and 90% down hits page 1's audio link. Robolectric records the
        // resulting startService without running it.
        tap(gesture, activity.bookState.pageLeft + 0.75f * w, top + 0.9f * h);

        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), start.getComponent().getClassName());
        File audio = new File(FileUtil.getBookPath(1), "audio_11.mp3");
        // Robolectric decodes no audio, so media info is registered for this path and the player
        // sees a 3000 ms clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service is built from the recorded intent and its start command is run, as the
        // system would do.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
        // 文件不在书籍目录：服务经下载管理器取来再播
        waitFor(audio);
        idle(100);
        assertTrue(MediaState.getInstance().isAudioPlaying());

        // 还没问过音频信息就调音量：按最大音量的比例设
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.change.volume")
                .putExtra("KEY_AUDIO_PARAM_CHANGE_VOLUME", 0.5f).putExtra("KEY_AUDIO_PARAM_LINK_ID", 11));
        idle(0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The 0.5 ratio is applied to the maximum with whole-number volume steps: a maximum of 15
        // gives 7.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 播放中点页面，显示音频进度
        tap(gesture, 10, 10);
        AudioProgressFragment progress = (AudioProgressFragment) activity.getFragmentManager().findFragmentByTag("frag_audio_progress");
        assertNotNull(progress);
        // After 500 ms of playback the bar has moved, and its range is 1500.
        idle(500);
        SeekBar bar = (SeekBar) ((ViewGroup) progress.getView()).getChildAt(1);
        assertEquals(1500, bar.getMax());
        assertTrue(bar.getProgress() > 0);

        // 到结束点 2000 ms 停下，进度关闭
        idle(1500);
        // Playback has stopped, but the service still reports link 11 as its clip.
        assertFalse(MediaState.getInstance().isAudioPlaying());
        assertEquals(11, MediaState.getInstance().getPlayingLinkId());
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_audio_progress"));

        // The activity finishes only after the second press, and leaving stops the playback
        // service.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(MediaPlayerService.class.getName(), stop.getComponent().getClassName());
        // Robolectric only records stopService, so the service built here is destroyed by hand.
        service.onDestroy();
    }

    @Test
    public void audioInfoWithoutAClipAnswersWithNoLink() {
        // Built without an intent, so the service has no clip loaded.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1).get();
        String[][] info = new String[1][];
        // The receiver writes into an array slot because a local captured by the inner class must
        // stay effectively final.
        ReceiverUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                info[0] = intent.getStringArrayExtra("KEY_SEARCH_ONE_PAGE_RESULT");
            }
        }, new IntentFilter("com.bravano.vvportal.viewer.media.audio.info.response"));
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.info.request"));
        // idle(0) delivers both the request and the reply broadcast.
        idle(0);
        // Field 4 of the reply carries the link id, which is "-1" when no clip is loaded.
        assertEquals("-1", info[0][4]);
        service.onDestroy();
    }

    @Test
    public void landscapeSpreadsPairPagesAfterCover() {
        // Layout 0 in landscape: page 1 gives 1/2 = 0 and page 4 gives 4/2 = 2.
        assertEquals(0, PageUtil.pageToItem(true, false, 0, 4, 1));
        assertEquals(2, PageUtil.pageToItem(true, false, 0, 4, 4));
        // Page 3 gives item 1, which is {2,3}, and both fit within 4 pages.
        int[] pages = PageUtil.getDisplayPages(true, false, 0, 4, 3, null);
        assertEquals(2, pages[0]);
        assertEquals(3, pages[1]);
        // 最后一项只有左页
        assertEquals(0, PageUtil.getDisplayPages(true, false, 0, 4, 4, null)[1]);
        assertTrue(PageUtil.isPageShown(true, false, 2, 3, 3));
        // In portrait only the left slot counts, so page 3 is not shown beside a left page of 2.
        assertFalse(PageUtil.isPageShown(false, false, 2, 0, 3));
    }
}
