/*
 * Robolectric tests for EpubActivity on the sample book 2 stored under
 * stubs/bookserver/data/books/2. setUp caches that book's book.json, sets its last page to 1 and
 * clears reading records and bookmarks. buildState fills an EpubViewerState the way the loading
 * screen does, copies the sample epub into the root dir and prepares it. open launches the
 * activity and waits until both loaded flags are set. Helpers send raw taps to the gesture view,
 * find the current spread's page fragment by its "spread" argument, and wait for the delayed save.
 */
package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.widget.SeekBar;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;
import com.bravano.vvportal.viewer.epub.util.WindowColorUtil;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.util.zip.ZipException;
import android.app.ListFragment;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ToggleButton;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuDialog;
import java.util.List;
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
import com.bravano.vvportal.data.dao.DbHelper;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.viewer.ViewerThemeConfig;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.ContentVideoTest;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.epub.turning.EpubPageFragment;
import com.ecnup.afIkuh2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import bookserver.BookServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {
    /**
     * The path is relative to the working directory the tests run in.
     */
    private static final File SAMPLE = new File("stubs/bookserver/data/books/2");

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String json = new String(Files.readAllBytes(new File(SAMPLE, "book.json").toPath()), "UTF-8");
        // book.json holds a single book object, so it is wrapped in brackets to form the list that
        // saveBooks takes.
        BookDataCache.getInstance().saveBooks("[" + json + "]");
        // DbHelper 是静态单例，数据库在同一沙箱的各测试间保留
        BookDataCache.getInstance().saveLastPage(2, 1);
        // Clearing both tables gives each test zero progress and no bookmarks, whatever an earlier
        // test saved.
        DbHelper.getInstance().getWritableDatabase().delete("epub_record", null, null);
        DbHelper.getInstance().getWritableDatabase().delete("epub_bookmark", null, null);
    }

    /** 按 ViewerLoadingActivity.buildEpubState 的方式填写状态 */
    static EpubViewerState buildState(boolean canReadAll, int trialPageCount) throws Exception {
        BookData book = BookDataCache.getInstance().getBookData(2);
        EpubViewerState s = new EpubViewerState();
        s.book = book;
        s.bookId = 2;
        s.canReadAll = canReadAll;
        // Bookmarks and progress are read back from the database, so a later buildState resumes
        // where an earlier activity saved. The resume test depends on this.
        s.bookmarks = LessonDataManager.getInstance().getEpubBookmarks(2, -1);
        s.chapterIndex = book.lastPage;
        // Element 1 of the read record is the page progress, for example 0.5 after turning to page
        // 2 of 2.
        s.pageProgress = (float) LessonDataManager.getInstance().getEpubReadRecord(2, -1)[1];
        s.trialPageCount = trialPageCount;
        s.fontSize = ViewerThemeConfig.getFontSize();
        s.lineSpacing = ViewerThemeConfig.getLineSpacing();
        s.backgroundColor = ViewerThemeConfig.getBackgroundColor();
        s.textColor = "#333333";
        File file = new File(FileUtil.getRootDir(), "2.epub");
        // The epub is copied fresh on every call, replacing a copy an earlier test may have
        // overwritten with non-zip bytes.
        Files.copy(new File(SAMPLE, "book.epub").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        s.bookPath = file.getPath();
        s.cachePath = new File(FileUtil.getRootDir(), "epubBook/" + s.cacheName).getPath();
        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        s.screenWidth = dm.widthPixels;
        s.screenHeight = dm.heightPixels;
        s.borderTopBottom = (int) MyApplication.instance.getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        s.borderLeftRight = (int) MyApplication.instance.getResources().getDimension(R.dimen.epub_page_border_left_right);
        // prepare runs after every field is filled and throws ZipException when the file is not a
        // zip, as the last test shows.
        s.prepare();
        // The tests run right-to-left. With this setting a tap at x=300 moves forward and a tap at
        // x=20 moves back.
        s.isRightToLeft = true;
        return s;
    }

    static EpubActivity open(EpubViewerState state) {
        Intent intent = new Intent(MyApplication.instance, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA", state);
        EpubActivity a = Robolectric.buildActivity(EpubActivity.class, intent).setup().get();
        // Both flags must be set before a test can read pages or labels.
        waitFor(() -> a.bookLoaded && a.isLoaded());
        return a;
    }

    /**
     * Polls up to 200 times, idling and then sleeping 25 ms (about 5 s in all). It idles once more
     * at the end so results posted during the last sleep are applied before the assert.
     * InterruptedException is wrapped so callers need no throws clause.
     */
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
        // A DOWN and an UP at the same point 50 ms apart form a tap. In these tests x=160 shows
        // the bars, x=300 turns forward and x=20 turns back.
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
        // Neighbouring spreads also have live fragments, so the fragment is matched by its
        // "spread" argument against the pager's current item. If none matches, the result is "".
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
        // 600 ms of looper time passes the save delay with some margin; then the saveTask status
        // is polled until it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> a.saveTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void turnsThroughBothChaptersSavesProgressAndResumesThere() throws Exception {
        // Only this test starts the server, because it checks the page report the activity sends.
        // finally stops the server even when an assertion fails.
        BookServer server = TestServer.start();
        try {
            EpubActivity a = open(buildState(true, 0));
            assertTrue(pageText(a).contains("first chapter"));
            // At the default font each chapter fits on one page, so the label shows page 1 of 2.
            assertEquals("1 / 2", label(a));
            tap(a, 300, 200);
            assertEquals(2, a.state.chapterIndex);
            assertTrue(pageText(a).contains("second chapter"));
            assertEquals("2 / 2", label(a));
            waitSaved(a);
            assertEquals(2, BookDataCache.getInstance().getBookData(2).lastPage);
            assertEquals(0.5F, (float) LessonDataManager.getInstance().getEpubReadRecord(2, -1)[1], 0.001F);
            // The report is sent asynchronously, so the server's record is polled for the book and
            // page pair.
            waitFor(() -> server.reports().toString().contains("page book=2&page=2"));
            a.onBackPressed();
            assertTrue(a.isFinishing());

            EpubActivity again = open(buildState(true, 0));
            // Resuming opens pager item 1 (0-based), which is the second chapter; chapterIndex
            // itself counts from 1.
            assertEquals(1, ((ViewPager) again.findViewById(R.id.vp_viewer_epub)).getCurrentItem());
            assertTrue(pageText(again).contains("second chapter"));
            tap(again, 20, 200);
            assertEquals(1, again.state.chapterIndex);
        } finally {
            server.stop();
        }
    }

    static EpubMenuDialog openMenu(EpubActivity a) {
        // A centre tap shows the bars, which hold the menu button. The dialog is looked up by tag
        // and is null if it never opened.
        tap(a, 160, 200);
        click(a, R.id.btn_epub_menu);
        return (EpubMenuDialog) a.getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
    }

    static ListFragment menuList(EpubMenuDialog menu) {
        // The dialog shows its contents or bookmark list as a child fragment in its content
        // container.
        return (ListFragment) menu.getChildFragmentManager().findFragmentById(R.id.fl_epub_menu_content);
    }

    @Test
    public void bookmarkTogglesAndIsListedInMenu() throws Exception {
        EpubActivity a = open(buildState(true, 0));
        tap(a, 160, 200);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_epub_top_bar).getVisibility());
        click(a, R.id.tb_epub_bookmark);
        assertTrue(((ToggleButton) a.findViewById(R.id.tb_epub_bookmark)).isChecked());
        assertEquals(1, a.state.bookmarks.size());
        List<Bookmark> saved = LessonDataManager.getInstance().getEpubBookmarks(2, -1);
        assertEquals(1, saved.size());
        // The bookmark stores the opening text of the page it marks.
        assertTrue(saved.get(0).text.startsWith("Chapter 1 This is the first chapter"));
        // Turning to chapter 2 gives choosing the bookmark somewhere to jump back from.
        tap(a, 300, 200);

        EpubMenuDialog menu = openMenu(a);
        menu.getDialog().findViewById(R.id.btn_epub_menu_bookmarks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment list = menuList(menu);
        assertEquals(1, list.getListAdapter().getCount());
        list.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.state.chapterIndex);
        // Choosing a bookmark also closes the menu dialog.
        assertNull(a.getFragmentManager().findFragmentByTag("tag_frag_epub_menu"));

        // Back on chapter 1, the checked toggle removes the bookmark from both the state and the
        // database.
        click(a, R.id.tb_epub_bookmark);
        assertEquals(0, a.state.bookmarks.size());
        assertEquals(0, LessonDataManager.getInstance().getEpubBookmarks(2, -1).size());
    }

    @Test
    public void menuContentsJumpToChapterTwo() throws Exception {
        EpubActivity a = open(buildState(true, 0));
        ListFragment contents = menuList(openMenu(a));
        // Row 1 of the contents list is the second chapter's title; choosing it jumps there and
        // closes the menu.
        assertEquals("Chapter 2", contents.getListAdapter().getItem(1));
        contents.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.state.chapterIndex);
        assertTrue(pageText(a).contains("second chapter"));
        assertNull(a.getFragmentManager().findFragmentByTag("tag_frag_epub_menu"));
    }

    /** 点当前页正文里第一个 type 类型的span；x 不为 0 时点它那行的 x 处 */
    static void tapSpan(EpubActivity a, Class<?> type, float x) {
        int item = ((ViewPager) a.findViewById(R.id.vp_viewer_epub)).getCurrentItem();
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof EpubPageFragment && f.getArguments().getInt("spread") == item) {
                TextView text = f.getView().findViewById(R.id.tv_epub_page_text);
                Spanned spanned = (Spanned) text.getText();
                // The first span of the requested type is taken; if the page has none, indexing
                // the empty array throws.
                int offset = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), type)[0]);
                Layout layout = text.getLayout();
                int line = layout.getLineForOffset(offset);
                // By default the tap lands 0.5 px right of the span's first character and on the
                // vertical middle of its line, both offset by the text view's padding.
                tap(a, x != 0 ? x : text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 0.5F,
                        text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2F);
                return;
            }
        }
        // Reached only when no fragment matches the current item.
        fail();
    }

    @Test
    public void linksOpenChapterAndImageThenBackCloses() throws Exception {
        EpubActivity a = open(buildState(true, 0));
        tapSpan(a, URLSpan.class, 0);
        assertEquals(2, a.state.chapterIndex);
        // After the link has opened chapter 2, the image span there opens the image fragment with
        // its picture loaded.
        tapSpan(a, ImageSpan.class, 0);
        Fragment image = a.getFragmentManager().findFragmentByTag("tag_frag_viewer_epub_image_link");
        assertNotNull(((ImageView) image.getView()).getDrawable());
        // A click on the picture closes only the fragment; the activity stays open.
        image.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag("tag_frag_viewer_epub_image_link"));
        assertFalse(a.isFinishing());

        // A stray file in the cache dir shows that closing the book empties that directory.
        new File(a.getCacheDir(), "page.tmp").createNewFile();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(0, a.getCacheDir().list().length);
        assertFalse(MyApplication.instance.isUpdateChecked);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sideTapsAfterLinkOrBesidePictureTurnThePage() throws Exception {
        // Native graphics mode measures real glyphs; the tap positions 312 and 100 depend on that
        // layout. At font 22 the book has three pages.
        EpubViewerState s = buildState(true, 0);
        s.fontSize = 22;
        EpubActivity a = open(s);
        // 字号22时第1页末行以链接的 "Chapter " 结尾，点它右边翻到第2页
        tapSpan(a, URLSpan.class, 312);
        assertEquals("2 / 3", label(a));
        // Each turn's delayed save must finish before the next turn starts.
        waitSaved(a);
        // This moves to page 3, where the picture is; the tap beside it must turn back instead of
        // opening the image.
        tap(a, 300, 200);
        waitSaved(a);
        // 图片宽64，点它右边（左三分之一）翻回第2页
        tapSpan(a, ImageSpan.class, 100);
        assertEquals("2 / 3", label(a));
        assertNull(a.getFragmentManager().findFragmentByTag("tag_frag_viewer_epub_image_link"));
    }

    @Test
    public void trialLimitKeepsLaterChaptersClosedUntilTheBookIsUpdated() throws Exception {
        EpubActivity a = open(buildState(false, 1));
        // With one trial page only page 1 exists. Neither the next-chapter button nor a forward
        // tap leaves chapter 1.
        assertEquals("1 / 1", label(a));
        click(a, R.id.btn_epub_next_chapter);
        tap(a, 300, 200);
        assertEquals(1, a.state.chapterIndex);

        // The update broadcast names book 2. The label changes asynchronously to 1 / 2, after
        // which next chapter reaches chapter 2.
        ReceiverUtil.sendBroadcast(new Intent(BaseViewerActivity.ACTION_BOOK_UPDATED).putExtra("KEY_BOOK_ID", 2));
        waitFor(() -> label(a).equals("1 / 2"));
        click(a, R.id.btn_epub_next_chapter);
        assertEquals(2, a.state.chapterIndex);
    }

    @Test
    public void readingStateResetMarksAChargeType3BookForSync() throws Exception {
        EpubViewerState s = buildState(true, 0);
        // chargeType is set before open so the activity sees it when the reading state is reset.
        s.book.chargeType = 3;
        EpubActivity a = open(s);
        a.resetReadingState();
        assertTrue(a.state.syncPending);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void largeFontSplitsChaptersIntoPagesAndSeekBarJumps() throws Exception {
        EpubViewerState s = buildState(true, 0);
        s.fontSize = 100;
        EpubActivity a = open(s);
        // On a 240×320 dp screen at font 100 the chapters split into more than two pages.
        int total = EpubPaginator.getInstance().getTotalPages();
        assertTrue(total > 2);
        SeekBar seek = a.findViewById(R.id.sb_epub_pages);
        // The seek bar counts pages from 0, so its max is total - 1.
        assertEquals(total - 1, seek.getMax());
        seek.setProgress(total - 1);
        // onStopTrackingTouch is called by hand because setProgress alone does not trigger the
        // jump to the last page.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.state.chapterIndex);
        assertEquals(total + " / " + total, label(a));

        click(a, R.id.btn_epub_prev_chapter);
        // Previous chapter lands on page 1, the first page of chapter 1. A forward tap then
        // reaches page 2, still in chapter 1, with the seek bar at 1.
        assertEquals("1 / " + total, label(a));
        tap(a, 300, 200);
        assertEquals(1, a.state.chapterIndex);
        assertEquals("2 / " + total, label(a));
        assertEquals(1, seek.getProgress());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPagesPerSpread() throws Exception {
        EpubViewerState s = buildState(true, 0);
        s.fontSize = 100;
        EpubActivity a = open(s);
        int total = EpubPaginator.getInstance().getTotalPages();
        assertEquals("1 / " + total, label(a));
        // The right edge is found from screenWidth because landscape is wider than the 300 px used
        // elsewhere. The first spread holds page 1 alone; the next shows pages 2 and 3, with the
        // seek bar at 2.
        tap(a, s.screenWidth - 20, 100);
        assertEquals("2-3 / " + total, label(a));
        assertEquals(2, ((SeekBar) a.findViewById(R.id.sb_epub_pages)).getProgress());
    }

    @Test
    public void fontAndBackgroundSettingsRepaginateAndPersist() throws Exception {
        EpubActivity a = open(buildState(true, 0));
        tap(a, 160, 200);
        click(a, R.id.btn_epub_settings);
        click(a, R.id.btn_epub_font_larger);
        // One step of font_larger ends at 20 in both the state and the saved theme config.
        assertEquals(20, a.state.fontSize);
        assertEquals(20, ViewerThemeConfig.getFontSize());
        click(a, R.id.btn_epub_bg_dark);
        // The dark background paints the window black and is saved as #000000.
        assertEquals(Color.BLACK, WindowColorUtil.getColor(a.getWindow()));
        assertEquals("#000000", ViewerThemeConfig.getBackgroundColor());
        // The settings change repaginates the book, so loading is awaited before the pages are
        // checked. Each page's text is then #666666 rather than the #333333 set in buildState.
        waitFor(a::isLoaded);
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof EpubPageFragment)
                assertEquals(Color.parseColor("#666666"), ((TextView) f.getView().findViewById(R.id.tv_epub_page_text)).getCurrentTextColor());
        }
    }

    @Test
    public void bookLoadedWhileInTheBackgroundOpensOnReturn() throws Exception {
        CountDownLatch gate = ContentVideoTest.holdAppTasks();
        Intent intent = new Intent(MyApplication.instance, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA", buildState(true, 0));
        ActivityController<EpubActivity> controller = Robolectric.buildActivity(EpubActivity.class, intent).setup();
        // App tasks are held when the activity starts and finish only after it is in the
        // background. Both loaded flags must still become true afterwards.
        ContentVideoTest.finishHeldTasksInTheBackground(controller, gate);
        EpubActivity a = controller.get();
        waitFor(() -> a.bookLoaded && a.isLoaded());
    }

    @Test
    public void fileThatIsNotAnEpubFailsToOpen() throws Exception {
        EpubViewerState s = buildState(true, 0);
        // Overwriting the copied epub with plain bytes makes prepare throw, and an activity opened
        // with that state finishes by itself without setting bookLoaded.
        Files.write(new File(s.bookPath).toPath(), "not a zip".getBytes());
        assertThrows(ZipException.class, s::prepare);
        Intent intent = new Intent(MyApplication.instance, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA", s);
        EpubActivity a = Robolectric.buildActivity(EpubActivity.class, intent).setup().get();
        waitFor(a::isFinishing);
        assertFalse(a.bookLoaded);
    }
}
