/*
 * Runs a paged book viewer. It takes a PdfState from the saved instance or the launching intent,
 * works out page geometry, and fills a ViewPager with page fragments. Gesture, toolbar, menu,
 * search, zoom and media callbacks all act on that one shared state. Page fragments register with
 * PageDispatcher under their displayed page id, so the activity can push taps, bookmark markers
 * and download events to the page on screen. Each page change goes through jumpToPage. It updates
 * leftPage, rightPage and currentPage at once, then posts a single PageChangeTask 500 ms later and
 * cancels any earlier one. Zoom mode disables the pager and shows a ZoomFragment until
 * exitZoomMode. A broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.statistic.StatisticManager;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.dialog.AudioProgressFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaControlController;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaController;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.view.MediaControlBar;
import com.bravano.vvportal.viewer.pdf.menu.BookmarkFragment;
import com.bravano.vvportal.viewer.pdf.menu.SearchListFragment;
import com.bravano.vvportal.viewer.pdf.menu.ThumbnailFragment;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.pdf.search.model.SearchResult;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.pdf.toolbar.ToolBarFragment;
import com.bravano.vvportal.viewer.pdf.turning.BookPageTransformer;
import com.bravano.vvportal.viewer.pdf.turning.BookPagerAdapter;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdf.turning.ZoomFragment;
import com.bravano.vvportal.viewer.pdf.util.ImageViewUtil;
import com.bravano.vvportal.viewer.pdf.util.PageUtil;
import com.bravano.vvportal.viewer.view.LinkHighlightView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements every child listener interface itself, so the toolbar, menus, search, gesture view,
 * page transformer and zoom fragment all call back into this one activity, and all of them read or
 * change the same bookState.
 */
public class BookActivity extends BaseViewerActivity implements
        ViewPager.OnPageChangeListener, ThumbnailFragment.ThumbnailListener, SearchListFragment.SearchListListener,
        BookmarkFragment.BookmarkListener, ToolBarFragment.ToolBarListener, MediaControlBar.MediaControlBarListener,
        SearchFragment.SearchListener, ViewerBookGestureDetectorView.ViewerBookGestureListener, BookPageTransformer.TransformListener,
        ZoomFragment.ZoomListener {

    /**
     * 子fragment操作的回调
     */
    public interface PageListener {
        /**
         * Receives the isCurrent flag that PageDispatcher.refreshState forwards for this page's
         * id.
         */
        void refreshState(boolean visible);

        void onBigZipDownloaded();

        /**
         * 点击热区
         */
        boolean onTap(float x, float y);

        /**
         * bookmarkPage can differ from the id the listener is registered under: with two pages per
         * item, the listener keyed by leftPage is told about a marker on rightPage.
         */
        void updateBookmark(int bookmarkPage, boolean show);

        /**
         * Sent by the download receiver to the listener keyed by the display left page of a page
         * whose cache just became ready.
         */
        void onPageDownloaded();
    }

    /**
     * 发送页面回调的管理类
     */
    public class PageDispatcher {
        /**
         * One listener per page id, keyed by the displayed left page. Registering an id again
         * replaces the earlier listener, and events for an id with no listener are dropped.
         */
        private SparseArray<PageListener> listeners = new SparseArray<>();

        /**
         * Called from onDestroy so that no page listener outlives the activity.
         */
        public void clear() {
            listeners.clear();
        }

        public void register(int pageId, PageListener listener) {
            listeners.put(pageId, listener);
        }

        public void unregister(int pageId) {
            listeners.remove(pageId);
        }

        public void refreshState(int pageId, boolean isCurrent) {
            PageListener listener = listeners.get(pageId);
            if (listener != null) listener.refreshState(isCurrent);
        }

        /**
         * Returns false when no page is registered under pageId, so onClickArea reports the tap as
         * unhandled.
         */
        public boolean onTap(int pageId, float x, float y) {
            PageListener listener = listeners.get(pageId);
            if (listener != null) return listener.onTap(x, y);
            return false;
        }

        public void updateBookmark(int pageId, int bookmarkPage, boolean show) {
            PageListener listener = listeners.get(pageId);
            if (listener != null) listener.updateBookmark(bookmarkPage, show);
        }

        public void onBigZipDownloaded(int pageId) {
            PageListener listener = listeners.get(pageId);
            if (listener != null) listener.onBigZipDownloaded();
        }

        public void onPageDownloaded(int pageId) {
            PageListener listener = listeners.get(pageId);
            if (listener != null) listener.onPageDownloaded();
        }
    }

    /**
     * Shared mutable reading state. It is restored from the saved bundle or read from the intent,
     * then handed to the media controller, pager and gesture view, which all see the same
     * instance.
     */
    public PdfState bookState;
    /**
     * Read once in onCreate from the screen metrics. Together with isDoublePage it selects how
     * PageUtil maps pages to pager items.
     */
    public boolean isLandscape;
    /**
     * Copied from bookState.isSpread. When isLandscape is true and this is false, each pager item
     * holds two pages side by side, which is why several methods treat that case separately.
     */
    public boolean isDoublePage;

    /**
     * True only on a fresh start. It lets the first page selection through jumpToPage even while
     * pageChangePending is set.
     */
    private boolean firstLoad;
    /**
     * Set in initViewPager. While set, jumpToPage ignores one selection coming from the pager,
     * unless firstLoad is still true.
     */
    private boolean pageChangePending;
    /**
     * Orientation of the previous instance, or the current one on a fresh start. isPageChanged
     * compares it with isLandscape.
     */
    private boolean lastIsLandscape;
    private Handler handler;

    /**
     * At most one page-change task is queued at a time; jumpToPage removes the old one before
     * posting a new one.
     */
    private Runnable pendingJumpTask;
    public PageDispatcher dispatcher;

    public FrameLayout mediaContainer;
    private FrameLayout linkHighlightContainer;
    private LinkHighlightView linkHighlightView;
    private View pageShadow;
    private RelativeLayout pageAttachLayout;
    private ImageView searchLeftView;
    private ImageView searchRightView;
    private ViewerBookGestureDetectorView gestureView;
    private ZoomFragment zoomFragment;

    protected MediaController mediaController;

    boolean restored;
    /**
     * Set by onUserLeaveHint, or in onStop when the screen is off. It decides whether the media
     * controller gets onBackground in onStop and onForeground in onStart.
     */
    private boolean inBackground;

    private ViewerBookPager bookPager;

    private ToolBarFragment toolBarFragment;

    /**
     * Page geometry in pixels, copied from bookState in initViewPager and used to lay out the
     * shadow and search overlays.
     */
    private float pageWidth;
    private float pageHeight;
    private float offsetX;
    private float offsetY;
    private float shadowWidth;
    private float pageShadowPadding;
    private boolean overlaysHidden;
    /**
     * Display width in pixels, used to work out the gap to the right of the page for the shadow
     * offset.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_book_base);

        isLandscape = ScreenMetricsUtil.isLandscape();

        mediaController = MediaControlController.getInstance();

        // A saved bundle takes priority over the intent. On that path the play state is not taken
        // from bookState, because initRestoreState restores the media controller from the bundle.
        if (savedInstanceState != null) {
            bookState = (PdfState) savedInstanceState.getSerializable("KEY_BOOK_STATE");
            lastIsLandscape = savedInstanceState.getBoolean("KEY_LAST_IS_LAND", false);
        } else {
            // On a fresh start lastIsLandscape equals the current orientation, so isPageChanged
            // can report real page changes.
            bookState = (PdfState) getIntent().getSerializableExtra("KEY_PDF_STATE_DATA");
            lastIsLandscape = isLandscape;
            mediaController.setPlayState(bookState.playState);
        }

        bookId = bookState.bookId;
        mediaController.setBookState(bookState);

        // Orientation is applied before any views are bound.
        applyScreenOrientation();

        registerDownloadReceiver();

        isDoublePage = bookState.isSpread;
        dispatcher = new PageDispatcher();
        handler = new Handler();
        screenWidth = ScreenMetricsUtil.getDisplayMetrics().widthPixels;

        // Sets bookState.leftPage and rightPage from currentPage before the pager is built.
        // initRestoreState must run before initViewPager so firstLoad is set, and bindViews must
        // run before it because it uses bookPager, pageShadow and the search views.
        computePageSizes();
        initRestoreState(savedInstanceState);
        bindViews();
        initViewPager();
    }

    @Override
    protected void onBookUpdated(int action) {
        // The action is a book id. In app type 4 it can also be the series id, and either match
        // reloads the reading state.
        if (action == bookState.bookId) {
            resetReadingState();
        } else if (MyApplication.instance.appInfo.appType == 4 &&
                action == bookState.series.id) {
            resetReadingState();
        }
    }

    @Override
    protected void loadBookInfo() {
        // Runs LoadTask on the application's shared thread pool instead of AsyncTask's default
        // serial executor.
        new LoadTask().executeOnExecutor(
                MyApplication.instance.threadPool, new Void[0]);
    }

    @Override
    public void onBookDataLoaded(BookData data) {
    }

    @Override
    protected void refreshToolBar() {
        toolBarFragment.refresh();
    }

    @Override
    protected void resetReadingState() {
        // Lifts the page limit and restores the full page count. The pager adapter is rebuilt
        // below so its item count follows the new pageCount.
        bookState.limited = false;

        bookState.pageCount = bookState.totalPageCount;

        if (MyApplication.instance.userConfig != null) {
            bookState.userId = MyApplication.instance.userConfig.userId;
        }

        // Books of type 3 are always opened as previews after a reset.
        if (bookState.book.type == 3) {
            bookState.isPreview = true;
        }

        toolBarFragment.onBookReload();
        DownloadManager.getInstance().startDownload(bookState.bookId, bookState.book.source, bookState.sourceType);

        rebuildPagerAdapter();

        // Search results from before the reset may point at pages that changed, so they are
        // cleared.
        SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_search");
        if (searchFragment != null) {
            searchFragment.clearResults();
        }
    }

    /**
     * Mode 1 locks the current orientation and mode 2 unlocks it. Mode 3 forces landscape on
     * phones only. Mode 4 forces landscape on phones when preferLandscape is set and unlocks
     * otherwise. Any other value leaves the orientation as it is.
     */
    public void applyScreenOrientation() {
        switch (bookState.orientationMode) {
            case 1:
                ActivityUtil.lockCurrentOrientation(this);
                break;

            case 2:
                ActivityUtil.unlockOrientation(this);
                break;

            case 3:
                if (!isTablet) {
                    ActivityUtil.lockLandscape(this);
                }
                break;

            case 4:
                if (bookState.preferLandscape) {
                    if (!isTablet) {
                        ActivityUtil.lockLandscape(this);
                    }
                } else {
                    ActivityUtil.unlockOrientation(this);
                }
                break;
        }
    }

    /**
     * Close to applyScreenOrientation but not the same. Mode 1 counts as locked only on small
     * screens, mode 4 on a tablet counts as unlocked, and any unknown mode counts as locked.
     * updateZoomOnLoad relies on this result.
     */
    private boolean isOrientationLocked() {
        switch (bookState.orientationMode) {
            case 1:
                if (ScreenMetricsUtil.isSmallScreen()) {
                    return true;
                }
                break;
            case 2:
                return false;
            case 3:
                if (!isTablet) {
                    return true;
                }
                break;
            case 4:
                if (bookState.preferLandscape && !isTablet) {
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    private void initRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restored = true;
            inBackground = savedInstanceState.getBoolean("KEY_IS_BACKGROUND");
            mediaController.restoreState(savedInstanceState);
        } else {
            restored = false;
        }
        // The first page selection is treated as an initial load only when the activity was not
        // recreated.
        firstLoad = !restored;
    }

    // ── 生命周期 ──

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current orientation under the "last" key, so the next instance can tell
        // whether the device rotated in between.
        outState.putBoolean("KEY_IS_BACKGROUND", inBackground);
        outState.putSerializable("KEY_BOOK_STATE", bookState);
        outState.putSerializable("KEY_LAST_IS_LAND", isLandscape);
        mediaController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving by user action, such as Home, marks the viewer as backgrounded so onStop pauses
        // media for background.
        inBackground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop hiding the pager. The media controller gets onForeground only if the
        // stop counted as going to the background.
        bookPager.setVisibility(View.VISIBLE);
        if (inBackground) {
            mediaController.onForeground();
        }
        inBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaController.onPause();
    }

    @Override
    protected void onStop() {
        bookPager.setVisibility(View.INVISIBLE);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turning the screen off counts as backgrounding even without a leave hint.
        if (!pm.isScreenOn()) {
            inBackground = true;
        }

        if (inBackground) {
            mediaController.onBackground();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no broadcast reaches the nulled pager. Handler
        // callbacks are removed so a pending PageChangeTask or PagerInitTask cannot run after
        // destruction.
        ReceiverUtil.unregisterReceiver(receiver);
        bookPager = null;
        dispatcher.clear();
        handler.removeCallbacksAndMessages(null);
        mediaController.destroy();
        super.onDestroy();
    }

    // ── 页面尺寸 ──

    protected void computePageSizes() {
        // pages[0] and pages[1] are the left and right pages shown for currentPage under the
        // current orientation and spread setting.
        int[] pages = PageUtil.getDisplayPages(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount, bookState.currentPage, bookState.pageMapping);
        bookState.leftPage = pages[0];
        bookState.rightPage = pages[1];
        bookState.setPageArea(PageUtil.computePageArea(bookState.originalWidth, bookState.originalHeight));
    }

    /**
     * Returns null while the audio progress dialog is not shown.
     */
    private AudioProgressFragment audioProgressFragment() {
        return (AudioProgressFragment) fragmentManager.findFragmentByTag("frag_audio_progress");
    }

    private void bindViews() {
        bookPager = (ViewerBookPager) findViewById(R.id.vp_viewer_book);
        pageShadow = findViewById(R.id.iv_page_shadow);
        gestureView =
                (ViewerBookGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
        pageAttachLayout =
                (RelativeLayout) findViewById(R.id.rl_page_attach);
        searchLeftView = (ImageView) findViewById(R.id.iv_search_left);
        searchRightView = (ImageView) findViewById(R.id.iv_search_right);
        mediaContainer = (FrameLayout) findViewById(R.id.rl_media);
        linkHighlightContainer = (FrameLayout) findViewById(R.id.rl_link_highlight);
        linkHighlightView = (LinkHighlightView) findViewById(R.id.link_highlight_view);

        // After recreation the FragmentManager has already restored the toolbar under its tag. A
        // new one is added only when none exists, so the toolbar is not duplicated.
        toolBarFragment = (ToolBarFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_tool_bar");

        if (toolBarFragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            toolBarFragment = ToolBarFragment.newInstance();
            ft.add(R.id.rl_tool_bar_container, toolBarFragment, "tag_frag_viewer_tool_bar");
            ft.show(toolBarFragment).commit();
        }
    }

    // ── ViewPager 初始化 ──

    private void initViewPager() {
        // Runs before the zoom decision below because it may switch zoomMode on.
        updateZoomOnLoad();

        // In zoom mode the pager is disabled and hidden, and the ZoomFragment shows the page.
        if (bookState.zoomMode) {
            showZoomFragment();
            if (bookPager != null) {
                bookPager.setEnabled(false);
                bookPager.setVisibility(View.INVISIBLE);
            }
        } else {
            // hideZoomFragment creates the fragment if needed, so zoomFragment is non-null after
            // either branch.
            hideZoomFragment();
        }

        BookPagerAdapter adapter = new BookPagerAdapter(getFragmentManager());
        // The item count is the item index of the last page plus one.
        adapter.setCount(
                PageUtil.pageToItem(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount, bookState.pageCount) + 1);

        bookPager.setBookState(bookState);
        bookPager.setAdapter(adapter);

        BookPageTransformer transformer = new BookPageTransformer();
        transformer.setListener(this);
        bookPager.setPageTransformer(true, transformer);
        // Keeps only the adjacent items alive beside the current one.
        bookPager.setOffscreenPageLimit(1);
        bookPager.setOnPageChangeListener(this);

        // Makes jumpToPage ignore the next selection from the pager when this is not a first load.
        pageChangePending = true;

        // Posted so it runs on a later turn of the main looper, after onCreate has returned.
        handler.post(new PagerInitTask(this));

        // The shadow stays invisible until a swipe shows it in onPageShadowSwipe.
        pageShadow.setAlpha(0.0f);
        // Geometry has to be copied before layoutPageShadow and layoutSearchViews, which read
        // these fields.
        offsetX = bookState.pageLeft;
        offsetY = bookState.pageTop;
        pageWidth = bookState.pageWidth;
        pageHeight = bookState.pageHeight;

        layoutPageShadow();
        layoutSearchViews();

        gestureView.setViewerBookGestureListener(this);
        gestureView.setBookState(bookState);
    }

    private void updateZoomOnLoad() {
        // Applies only to a locked-orientation landscape spread with autoZoom on. For example,
        // fitWidth 1200 and pageWidth 400 give zoom 3, which turns on zoomMode and raises
        // zoomScale to 3. A ratio of 5 is capped at 4. A ratio of 1 or less changes nothing, and a
        // larger saved zoomScale is kept.
        if (isOrientationLocked() && isLandscape && isDoublePage && bookState.autoZoom) {
            float zoom = Math.min(Math.max(bookState.fitWidth / bookState.pageWidth, 1), 4);
            if (zoom > 1) {
                if (!bookState.zoomMode) {
                    bookState.zoomMode = true;
                }
                if (bookState.zoomScale < zoom) {
                    bookState.zoomScale = zoom;
                }
            }
        }
    }

    // ── 广播 ──

    private DownloadReceiver receiver;

    private void registerDownloadReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // The receiver handles four actions: page cache ready, media image ready, large zip done,
        // and audio paused.
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.big.zip.over");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.paused");
        ReceiverUtil.registerReceiver(receiver, filter);
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 页面缓存就绪
            if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                // Defaults to -1 when the extra is missing. Only pages in a window around the view
                // react: leftPage 10 accepts pages 8 to 13.
                int pageNo = intent.getIntExtra("jumpPageNo", -1);
                if (BookActivity.this.bookState.leftPage - 2 <= pageNo && pageNo <= BookActivity.this.bookState.leftPage + 3) {
                    // Converts the downloaded page to the left page of its display, which is the
                    // key the page listener registered under, then reopens the book with loading
                    // shown.
                    int displayLeftPage = PageUtil.getDisplayPages(BookActivity.this.isLandscape, BookActivity.this.isDoublePage, BookActivity.this.bookState.pageLayout, BookActivity.this.bookState.pageCount, pageNo, BookActivity.this.bookState.pageMapping)[0];
                    BookActivity.this.dispatcher.onPageDownloaded(displayLeftPage);
                    reopenBook(BookActivity.this.bookState, false);
                }
            }
            // 大 zip 包下载完成
            else if ("com.bravano.vvportal.viewer.download.big.zip.over".equals(action)) {
                // Only the page currently shown, keyed by leftPage, hears that the large zip has
                // arrived.
                BookActivity.this.dispatcher.onBigZipDownloaded(BookActivity.this.bookState.leftPage);
            }
            // 音视频图片就绪
            else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                int pageNo = intent.getIntExtra("jumpPageNo", -1);
                int mediaId = intent.getIntExtra("jumpMediaId", -1);
                // Images for pages that are not on screen are ignored.
                if (PageUtil.isPageShown(BookActivity.this.isLandscape, BookActivity.this.isDoublePage, BookActivity.this.bookState.leftPage, BookActivity.this.bookState.rightPage, pageNo)) {
                    BookActivity.this.mediaController.onImageReady(mediaId, pageNo);
                }
            } else if ("com.bravano.vvportal.viewer.media.audio.paused".equals(action)) {
                // 暂停音频进度
                BookActivity.this.hideAudioProgress();
            }

        }

    }

    // ── 翻页 ──

    private void layoutPageShadow() {
        // The shadow matches the page height and offsets. pageShadowPadding is the gap right of
        // the page: screen 1080, offsetX 40 and pageWidth 1000 give 40.
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageShadow.getLayoutParams();
        lp.height = (int) pageHeight;
        lp.topMargin = (int) offsetY;
        lp.bottomMargin = (int) offsetY;
        pageShadowPadding = (float) Math.ceil(screenWidth - offsetX - pageWidth);
        pageShadow.setLayoutParams(lp);
    }

    private void layoutSearchViews() {
        // With two pages per item the highlight area is split into halves. For offsetX 40 and
        // pageWidth 1000, the left view starts at 40 and the right view at 540, each 500 wide.
        if (isLandscape && !isDoublePage) {
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) searchLeftView.getLayoutParams();
            leftParams.leftMargin = (int) offsetX;
            leftParams.topMargin = (int) offsetY;
            leftParams.width = (int) (pageWidth / 2);
            leftParams.height = (int) pageHeight;
            searchLeftView.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) searchRightView.getLayoutParams();
            rightParams.leftMargin = (int) (offsetX + pageWidth / 2);
            rightParams.topMargin = (int) offsetY;
            rightParams.width = (int) (pageWidth / 2);
            rightParams.height = (int) pageHeight;
            searchRightView.setLayoutParams(rightParams);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchLeftView.getLayoutParams();
            lp.leftMargin = (int) offsetX;
            lp.topMargin = (int) offsetY;
            lp.width = (int) pageWidth;
            lp.height = (int) pageHeight;
            searchLeftView.setLayoutParams(lp);
        }
    }

    @Override
    public void onPageShadowSwipe(View v, float translation) {
        pageShadow.setAlpha(1.0f);
        // Moves the shadow with the swipe, shifted by its own width and pulled back by the gap
        // right of the page.
        pageShadow.setTranslationX(shadowWidth + translation - pageShadowPadding);
        // Overlays are hidden once per turn. overlaysHidden stops repeated visibility changes on
        // every swipe frame until onPageTurnEnd resets it.
        if (!overlaysHidden) {
            pageAttachLayout.setVisibility(View.INVISIBLE);
            mediaContainer.setVisibility(View.INVISIBLE);
            linkHighlightContainer.setVisibility(View.INVISIBLE);
            overlaysHidden = true;
        }
    }

    @Override
    public void onPageTurnEnd() {
        // Ends the turn: hides the shadow, restores the overlays and clears the jumping flag that
        // goToPage set.
        pageShadow.setAlpha(0.0f);
        pageAttachLayout.setVisibility(View.VISIBLE);
        mediaContainer.setVisibility(View.VISIBLE);
        linkHighlightContainer.setVisibility(View.VISIBLE);
        overlaysHidden = false;
        bookState.jumping = false;
    }

    // ── ViewPager.OnPageChangeListener ──

    @Override
    public void onPageScrolled(int position, float percent, int pixelOffset) {
    }

    @Override
    public void onPageSelected(int position) {
        // Marked as coming from the pager, so the guard in jumpToPage can skip the selection that
        // follows setup.
        jumpToPage(position, true, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // ── 页面跳转 ──

    private void jumpToPage(int itemIndex, boolean fromViewPager, boolean noLoading) {
        // Swallows one pager-originated selection after initViewPager, unless this is the first
        // load. Both flags are cleared on every later path.
        if (!firstLoad && fromViewPager && pageChangePending) {
            pageChangePending = false;
            return;
        }

        firstLoad = false;
        pageChangePending = false;

        int[] pages = PageUtil.itemToPages(isLandscape, isDoublePage, bookState.pageLayout, itemIndex);
        // Must be computed before currentPage is overwritten below, because isPageChanged compares
        // against the old currentPage.
        boolean pageChanged = isPageChanged(pages);
        bookState.leftPage = pages[0];
        bookState.rightPage = pages[1];
        // A spread whose left slot is empty has leftPage 0, so the right page becomes current. For
        // example, pages {0, 1} gives currentPage 1.
        bookState.currentPage = bookState.leftPage > 0 ? bookState.leftPage : bookState.rightPage;

        // Logs the view under leftPage, which is 0 when the left slot of a spread is empty.
        StatisticManager.logPageView(bookState.bookId, bookState.book.identifier, bookState.leftPage, bookState.openTime, bookState.isPreview);

        toolBarFragment.onPageChanged();

        // Removes the old page's search highlights and media before the new page's content loads.
        clearSearchHighlights();
        mediaController.onPageChanged();
        mediaController.clearPageMedia();

        // Rapid flips cancel the earlier task, so only the last page's task runs, 500 ms after the
        // last change.
        if (pendingJumpTask != null) {
            handler.removeCallbacks(pendingJumpTask);
        }

        pendingJumpTask = new PageChangeTask(this, noLoading, pageChanged);
        handler.postDelayed(pendingJumpTask, 500);
    }

    private void reopenBook(PdfState state, boolean noLoading) {
        // Reopening runs on its own thread, off the UI thread.
        new ReopenBookThread(this, state, noLoading).start();
    }

    private boolean isPageChanged(int[] pages) {
        // Always false after a rotation, even if the page moved. It compares the old currentPage
        // with the new left page.
        return isLandscape == lastIsLandscape && bookState.currentPage != pages[0];
    }

    final void goToPage(int flatPage) {
        // Pages that are not valid for the current layout are ignored.
        if (PageUtil.isValidPage(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount, flatPage)) {
            int itemIndex = PageUtil.pageToItem(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount, flatPage);
            // Setting the item the pager is already on would not trigger onPageSelected, so the
            // jump is run directly.
            if (bookPager.getCurrentItem() == itemIndex) {
                jumpToPage(itemIndex, false, false);
            } else {
                if (!bookState.zoomMode) {
                    // Marks an animated jump outside zoom mode; onPageTurnEnd or exitZoomMode
                    // clears it.
                    bookState.jumping = true;
                }
                bookPager.setCurrentItem(itemIndex);
            }
        }
    }

    // ── 跳转回调 ──

    @Override
    public void onThumbnailPageTap(int pageId) {
        dismissMenuAndJump(pageId);
    }

    @Override
    public void onSearchPageTap(int pageId) {
        dismissMenuAndJump(pageId);
    }

    @Override
    public void onBookmarkPageTap(int pageId) {
        dismissMenuAndJump(pageId);
    }

    private void dismissMenuAndJump(int pageId) {
        ViewerMenuFragment menuFragment = (ViewerMenuFragment) fragmentManager
                .findFragmentByTag("tag_frag_viewer_menu");
        // Allows dismissal even after the activity state has been saved.
        if (menuFragment != null) menuFragment.dismissAllowingStateLoss();

        goToPage(pageId);
    }

    @Override
    public void onPreviousPage() {
        // With two pages per item one step is two pages: leftPage 6 goes to 4. Otherwise it goes
        // to 5.
        goToPage(isLandscape && !isDoublePage ? bookState.leftPage - 2 : bookState.leftPage - 1);
    }

    @Override
    public void onNextPage() {
        goToPage(isLandscape && !isDoublePage ? bookState.leftPage + 2 : bookState.leftPage + 1);
    }

    // ── 手势 ──

    @Override
    public void onSingleTap() {
        toolBarFragment.toggle();
    }

    @Override
    public void onTouchDown(float pivotX, float pivotY) {
        if (zoomFragment != null) zoomFragment.onTouchDown(pivotX, pivotY);
        // Any touch hides the toolbar. The zoom fragment also gets the pivot, so it can start a
        // scroll or scale from there.
        toolBarFragment.hide();
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        if (zoomFragment != null) zoomFragment.onScroll(distanceX, distanceY);
    }

    @Override
    public void onScaleBegin(float x, float y) {
        prepareZoomMode();
        if (zoomFragment != null) zoomFragment.onScaleBegin(x, y);
    }

    @Override
    public void onScale(float zoom, float focusX, float focusY) {
        if (zoomFragment != null) zoomFragment.onScale(zoom, focusX, focusY);
    }

    @Override
    public void onScaleEnd() {
        if (zoomFragment != null) zoomFragment.onScaleEnd();
    }

    @Override
    public void onDoubleTap(float x, float y) {
        prepareZoomMode();
        if (zoomFragment != null) zoomFragment.onDoubleTap(x, y);
    }

    @Override
    public void onDoubleTapEnd() {
        if (zoomFragment != null) zoomFragment.onDoubleTapEnd();
    }

    @Override
    public void onTouch(MotionEvent e) {
        // Brings up the audio progress dialog on touch if audio is playing and the dialog is not
        // already shown.
        showAudioProgress();
    }

    @Override
    public boolean onClickArea(float x, float y) {
        // In zoom mode taps go to the zoom fragment, and false is returned while it does not
        // exist. Otherwise they go to the listener for leftPage.
        return bookState.zoomMode ? zoomFragment != null && zoomFragment.onClickArea(x, y)
                : dispatcher.onTap(bookState.leftPage, x, y);
    }

    // ── Zoom ──

    private void prepareZoomMode() {
        // Does nothing if zoom mode is already on. zoomMode is set before refreshBookmarkState so
        // bookmark markers are also pushed to the zoom fragment. The shadow is hidden because no
        // turn can happen while the pager is disabled.
        if (bookState.zoomMode) return;
        bookState.zoomMode = true;
        showZoomFragment();
        syncZoomPage();
        refreshBookmarkState();
        if (bookPager != null) {
            bookPager.setEnabled(false);
            pageShadow.setAlpha(0.0f);
        }
    }

    final void syncZoomPage() {
        if (zoomFragment != null) zoomFragment.setPage(bookState.leftPage);
    }

    private void exitZoomMode() {
        // zoomMode is cleared before refreshBookmarkState so marker updates go only to the page
        // listeners.
        bookState.zoomMode = false;
        bookState.jumping = false;
        hideZoomFragment();
        refreshBookmarkState();
        if (bookPager != null) {
            bookPager.setEnabled(true);
            bookPager.setVisibility(View.VISIBLE);
        }
    }

    private void hideZoomFragment() {
        ensureZoomFragment();
        // Hides the fragment first, then resets its zoom, so the next entry starts fresh.
        fragmentManager.beginTransaction().hide(zoomFragment).commit();
        zoomFragment.reset();
    }

    private void showZoomFragment() {
        ensureZoomFragment();
        fragmentManager.beginTransaction().show(zoomFragment).commit();
    }

    /**
     * Looks the fragment up by tag before creating it, so a recreated activity reuses the restored
     * instance. The add transaction is committed before any show or hide and applies first.
     */
    private void ensureZoomFragment() {
        if (zoomFragment == null) {
            zoomFragment = (ZoomFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_zoom");
            if (zoomFragment == null) {
                zoomFragment = ZoomFragment.newInstance();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.rl_viewer_page_zoom, zoomFragment, "tag_frag_viewer_zoom");
                ft.commit();
            }
        }
    }

    // ── 媒体回调 ──

    private void showAudioProgress() {
        // Shown only while audio plays, and only once, since it checks the tag first.
        if (MediaState.getInstance().isAudioPlaying() && audioProgressFragment() == null) {
            AudioProgressFragment.newInstance().show(fragmentManager, "frag_audio_progress");
        }
    }

    private void hideAudioProgress() {
        AudioProgressFragment progressFragment = audioProgressFragment();
        if (progressFragment != null) progressFragment.onAudioPaused();
    }

    @Override
    public void bindMediaButtons(ImageButton btnVideo, ImageButton btnPlay, ImageButton btnClose, ObjectAnimator animation) {
        // Hands the media controller the overlay containers and the toolbar's media buttons, so it
        // can place and drive media on the page.
        mediaController.bindViews(this, mediaContainer, linkHighlightContainer, linkHighlightView, btnVideo, btnPlay, btnClose, animation);
    }

    // ── Tool Bar 回调 ──

    @Override
    public void onExitClick() {
        exitBook();
    }

    private void exitBook() {
        // Logs the close with the current page, clears the app-wide open-book markers, and
        // releases playback, cache, search and download before finishing.
        StatisticManager.logCloseBook(false, bookState.bookId, bookState.book.identifier, bookState.currentPage,
                bookState.openTime, bookState.isPreview);
        MyApplication.instance.isUpdateChecked = false;
        MyApplication.instance.openBookId = -1;
        releaseViewer();
        prepareExit();
        // Calls the superclass directly, skipping this class's onBackPressed, which could
        // otherwise toggle the toolbar instead of leaving.
        super.onBackPressed();
    }

    @Override
    public void onBookmarkClick() {
        // With two pages per item the right page gets the bookmark when it is accessible.
        // Otherwise the left page does.
        if (isLandscape && !isDoublePage) {
            if (PageUtil.isPageAccessible(true, false, bookState.pageLayout, bookState.pageCount, bookState.rightPage,
                    bookState.limited)) {
                toggleBookmark(bookState.rightPage);
                return;
            }
        }
        toggleBookmark(bookState.leftPage);
    }

    private void toggleBookmark(int flatPage) {
        // Inaccessible pages, such as those beyond a limit, cannot be bookmarked. The marker and
        // toolbar are updated first, then the in-memory list, the stored bookmarks and the
        // statistics, with code 1 for removal and 2 for adding.
        if (PageUtil.isPageAccessible(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount,
                flatPage, bookState.limited)) {
            if (bookState.bookmarks.contains(flatPage)) {
                updateBookmarkUi(bookState.leftPage, flatPage, false);
                toolBarFragment.setBookmarked(false);
                // Boxing makes remove delete by value instead of by index.
                bookState.bookmarks.remove(Integer.valueOf(flatPage));
                BookCacheCleaner.getInstance().removeBookmark(flatPage, bookState.bookId, bookState.userId);
                StatisticManager.logBookmark(bookState.bookId, bookState.book.identifier, flatPage,
                        bookState.openTime, 1);
            } else {
                updateBookmarkUi(bookState.leftPage, flatPage, true);
                toolBarFragment.setBookmarked(true);
                bookState.bookmarks.add(flatPage);
                BookCacheCleaner.getInstance().addBookmark(flatPage, bookState.bookId, bookState.userId);
                StatisticManager.logBookmark(bookState.bookId, bookState.book.identifier, flatPage,
                        bookState.openTime, 2);
            }
        }
    }

    public void refreshBookmarkState() {
        // Mirrors onBookmarkClick: the right page decides when it is accessible in
        // two-pages-per-item mode, otherwise the left page does.
        boolean bookmarked = isLandscape && !isDoublePage
                ? (PageUtil.isPageAccessible(true, isDoublePage, bookState.pageLayout, bookState.pageCount,
                bookState.rightPage, bookState.limited)
                ? isBookmarked(bookState.rightPage) : isBookmarked(bookState.leftPage))
                : isBookmarked(bookState.leftPage);
        toolBarFragment.setBookmarked(bookmarked);
    }

    /**
     * Has a side effect: every call also pushes the marker state for flatPage to the page listener
     * and, in zoom mode, to the zoom fragment.
     */
    private boolean isBookmarked(int flatPage) {
        if (PageUtil.isPageAccessible(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount,
                flatPage, bookState.limited)
                && bookState.bookmarks.contains(flatPage)) {
            updateBookmarkUi(bookState.leftPage, flatPage, true);
            return true;
        }
        updateBookmarkUi(bookState.leftPage, flatPage, false);
        return false;
    }

    private void updateBookmarkUi(int pageIndex, int bookmarkPage, boolean show) {
        dispatcher.updateBookmark(pageIndex, bookmarkPage, show);
        if (bookState.zoomMode && zoomFragment != null) {
            zoomFragment.updateBookmark(bookmarkPage, show);
        }
    }

    @Override
    public void reloadCurrentPage() {
        // Bypasses the pending-change guard because it is not from the pager, and passes noLoading
        // true to the deferred task.
        jumpToPage(
                PageUtil.pageToItem(isLandscape, isDoublePage, bookState.pageLayout, bookState.pageCount,
                        bookState.leftPage), false, true);
    }

    public void rebuildPagerAdapter() {
        if (bookPager != null) {
            // Uses the current pageCount, so a change in the page limit changes the number of
            // items. goToPage then returns to the current left page.
            int lastItem = PageUtil.pageToItem(isLandscape, isDoublePage, bookState.pageLayout,
                    bookState.pageCount, bookState.pageCount);
            BookPagerAdapter adapter = new BookPagerAdapter(getFragmentManager());
            adapter.setCount(lastItem + 1);
            bookPager.setAdapter(adapter);
            goToPage(bookState.leftPage);
        }
    }

    public void setDownloaded(boolean downloaded) {
        toolBarFragment.setDownloaded(downloaded);
    }

    // ── Search ──

    @Override
    public void onSearchCleared() {
        clearSearchHighlights();
    }

    @Override
    public void onSearchResultClick(int flatPage) {
        goToPage(flatPage);
    }

    @Override
    public void onTextLink(String text) {
        if (!TextUtils.isEmpty(text)) {
            onSearchJump(text);
        }
    }

    public void clearSearchHighlights() {
        // Both halves are cleared in two-pages-per-item mode, because both may have been drawn.
        if (isLandscape && !isDoublePage) {
            clearSearchView(searchLeftView);
            clearSearchView(searchRightView);
        } else {
            clearSearchView(searchLeftView);
        }
    }

    private void clearSearchView(ImageView view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            ImageViewUtil.clearImage(view);
        }
    }

    @Override
    public void onPageLink(String pageIndex) {
        if (!TextUtils.isEmpty(pageIndex)) {
            try {
                // Non-numeric links are caught and printed. Numbers that are not valid pages are
                // dropped by goToPage.
                goToPage(Integer.parseInt(pageIndex));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onKeywordLink(String keywordInfo) {
        if (!TextUtils.isEmpty(keywordInfo)) {
            // Expects page, keyword and optional result index joined by the delimiter. Other part
            // counts, empty parts or a non-numeric page or index are ignored, and parse failures
            // are logged.
            String[] params = keywordInfo.split("&qiuheti&");
            if (params.length == 3) {
                try {
                    if (!TextUtils.isEmpty(params[0]) && !TextUtils.isEmpty(params[1]) && !TextUtils.isEmpty(params[2])) {
                        int pageNo = Integer.parseInt(params[0]);
                        jumpToSearchResult(params[1], pageNo, Integer.parseInt(params[2]));
                    }
                } catch (NumberFormatException e) {
                    AppLogger.logException(e);
                }
            } else if (params.length == 2) {
                try {
                    if (!TextUtils.isEmpty(params[0]) && !TextUtils.isEmpty(params[1])) {
                        int pageNo = Integer.parseInt(params[0]);
                        jumpToSearchResult(params[1], pageNo, -1);
                    }
                } catch (NumberFormatException e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    /** 文字热区：打开搜索栏搜索这段文字 */
    void onSearchJump(String text) {
        toolBarFragment.showSearch(text);
    }

    /** 关键词热区：搜索 keyword，以 pageNo 页上第 index 个（从0起，-1 为第一个）结果为焦点，跳到那页 */
    void jumpToSearchResult(String keyword, int pageNo, int index) {
        // Focus starts as the first result on pageNo and switches to the one at position index.
        // With three results on page 12 and index 1, the second one is used. An index of -1 or out
        // of range keeps the first, and no result on that page gives a null focus.
        SearchFragment.find(bookState, getTaskHolder(), keyword);
        SearchResult focus = null;
        int n = 0;
        for (SearchResult result : getTaskHolder().getResults()) {
            if (result.getPageNo() == pageNo) {
                if (focus == null || n == index) focus = result;
                n++;
            }
        }
        getTaskHolder().setFocusResult(focus);
        goToPage(pageNo);
    }

    final void drawSearchHighlights() {
        SearchResult result = getTaskHolder().getFocusResult();
        if (isLandscape && !isDoublePage) {
            drawSearchHighlight(searchLeftView, bookState.leftPage, result);
            drawSearchHighlight(searchRightView, bookState.rightPage, result);
        } else {
            drawSearchHighlight(searchLeftView, bookState.leftPage, result);
        }
        // Freshly drawn overlays are unscaled, so the saved zoom and scroll are applied again in
        // zoom mode.
        if (bookState.zoomMode) {
            applyZoomScale(bookState.zoomScale, bookState.zoomScrollX, bookState.zoomScrollY);
        }
    }

    public void clearSearch() {
        toolBarFragment.clearSearch();
    }

    private void drawSearchHighlight(ImageView imageView, int flatPage, SearchResult focusResult) {
        if (imageView != null) {
            // Both lookups are keyed by flat page. When either is missing or empty the bitmap is
            // erased but kept for reuse, and the view is hidden.
            HashMap<Integer, RectF> results = getTaskHolder().getPageResults().get(flatPage);
            RectF pageRect = getTaskHolder().getPageRects().get(flatPage);
            if (pageRect == null || results == null || results.isEmpty()) {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                if (drawable != null && drawable.getBitmap() != null) {
                    drawable.getBitmap().eraseColor(Color.TRANSPARENT);
                }
                imageView.setVisibility(View.INVISIBLE);
            } else {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                Bitmap bitmap;
                if (drawable == null || drawable.getBitmap() == null) {
                    int w, h;
                    if (isLandscape && !isDoublePage) {
                        w = (int) (pageWidth / 2);
                        h = (int) (pageHeight);
                    } else {
                        w = (int) pageWidth;
                        h = (int) pageHeight;
                    }
                    // A new overlay matches one view's area: half the page width in
                    // two-pages-per-item mode, otherwise the full page.
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                } else {
                    bitmap = drawable.getBitmap();
                }
                // The focused result is emphasised only on the page it belongs to.
                ArrayList focusList = focusResult == null ?
                        null :
                        focusResult.getPageNo() == flatPage ?
                                focusResult.getFocusList() : null;
                // Erasing first keeps highlights from a previous search off the reused bitmap.
                bitmap.eraseColor(Color.TRANSPARENT);
                imageView.setImageBitmap(BookCacheCleaner.getInstance().drawSearchResults(bitmap, pageRect, results, focusList));
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ── ZoomFragment.ZoomListener ──

    @Override
    public void onZoomExit() {
        exitZoomMode();
    }

    @Override
    public void onZoomChanged(float zoom, float scrollX, float scrollY) {
        applyZoomScale(zoom, scrollX, scrollY);
        mediaController.onZoomChanged(zoom, scrollX, scrollY);
    }

    @Override
    public void onZoomScrolled(float scrollX, float scrollY) {
        scrollPage(scrollX, scrollY);
        mediaController.onZoomScrolled(scrollX, scrollY);
    }

    public void scrollPage(float scrollX, float scrollY) {
        // Scroll offsets are relative to the page origin, so the page's left and top are added
        // before scrolling the attach layout.
        float x = bookState.pageLeft + scrollX;
        float y = bookState.pageTop + scrollY;
        pageAttachLayout.scrollTo((int) x, (int) y);
    }

    public void applyZoomScale(float zoom, float scrollX, float scrollY) {
        if (isLandscape && !isDoublePage) {
            // Pivot (0,0) makes the views grow right and down from their top-left corner. The
            // right view is also moved by its offset from the page's left edge times (zoom - 1):
            // leftMargin 540, offsetX 40 and zoom 2 give 500.
            searchLeftView.setPivotX(0);
            searchLeftView.setPivotY(0);
            searchLeftView.setScaleX(zoom);
            searchLeftView.setScaleY(zoom);

            searchRightView.setPivotY(0);
            searchRightView.setPivotX(0);
            searchRightView.setScaleX(zoom);
            searchRightView.setScaleY(zoom);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchRightView.getLayoutParams();
            searchRightView.setTranslationX((lp.leftMargin - offsetX) * (zoom - 1));
        } else {
            searchLeftView.setPivotX(0);
            searchLeftView.setPivotY(0);
            searchLeftView.setScaleX(zoom);
            searchLeftView.setScaleY(zoom);
        }
        // The offsets are cut to whole pixels before scrolling.
        scrollPage((int) scrollX, (int) scrollY);
    }

    // ── Back Press ──

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the toolbar and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolBarFragment.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Fragment back-stack entries are popped first. Only an empty back stack reaches the
        // toolbar-or-exit logic.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            onBackPressedInternal();
        } else {
            super.onBackPressed();
        }
    }

    private void onBackPressedInternal() {
        // When the toolbar is visible, the first back press only toggles the toolbar. The next one
        // exits.
        if (bookState.toolBarVisible) {
            toolBarFragment.toggle();
        } else {
            exitBook();
        }
    }

    private void releaseViewer() {
        // Sets the shared controller to stopped and stops the player service before releasing this
        // activity's controller.
        MediaControlController.getInstance().setPlayState(MediaController.STATE_STOP);

        Intent intent = new Intent(MyApplication.instance,
                MediaPlayerService.class);
        MyApplication.instance.stopService(intent);
        mediaController.release();

        // Clears the book cache under the activity's cache directory, then releases any search
        // fragment and stops this book's download.
        BookCacheCleaner.getInstance().clearCache(BookActivity.this.getCacheDir().getAbsolutePath());

        SearchFragment searchFragment = (SearchFragment) fragmentManager
                .findFragmentByTag("tag_frag_viewer_search");
        if (searchFragment != null) searchFragment.release();

        DownloadManager.getInstance().stopDownload(bookState.bookId);
    }

    public void stopMediaPlayback() {
        mediaController.setPlayState(MediaController.STATE_STOP);
    }

}
