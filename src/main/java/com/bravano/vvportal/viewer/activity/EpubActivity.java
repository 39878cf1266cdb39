/*
 * Shows an EPUB book as a ViewPager of page spreads, all driven by the shared EpubPaginator
 * singleton and the serializable EpubViewerState. onCreate reads the state from the saved bundle
 * or the launch intent, binds the views and starts an EpubDataLoader. setActive(true) then sets up
 * the layout, tool bar and pager, and a background task preloads chapters. Each page selection
 * writes the chapter and progress back into state, updates the tool bar and starts a page-count
 * task and a debounced update. Tool bar, gesture and menu callbacks all move through goToLocation
 * or setCurrentPage. Background tasks share the paginator and state, and most of their UI work is
 * skipped once the activity is destroyed.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.statistic.StatApi;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.viewer.epub.EpubDataLoader;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;
import com.bravano.vvportal.viewer.epub.entity.PagePosition;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuDialog;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuListFragment;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuPageFragment;
import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.epub.toolbar.EpubToolBarFragment;
import com.bravano.vvportal.viewer.epub.turning.EpubPagerAdapter;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubGestureDetectorView;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubPager;
import com.bravano.vvportal.viewer.epub.util.SpreadHelper;
import com.bravano.vvportal.viewer.epub.util.WindowColorUtil;
import com.bravano.vvportal.viewer.fragment.ImageLinkFragment;
import com.bravano.vvportal.viewer.pdf.turning.BookPageTransformer;
import com.bravano.vvportal.viewer.pdf.util.PdfPageUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also receives table-of-contents and bookmark selections from the menu fragments through the two
 * implemented interfaces.
 */
public class EpubActivity extends BaseViewerActivity implements EpubMenuPageFragment.PageEventListener, EpubMenuListFragment.MenuCallback {
    /**
     * The reading position lives here as chapterIndex plus pageProgress, a fraction of the
     * chapter. It is saved and restored under "KEY_EPUB_STATE".
     */
    public EpubViewerState state;
    public boolean bookLoaded;
    /**
     * Routes touches and bookmark changes to the listener registered for a pager item.
     */
    public EpubActivity.TouchDispatcher touchDispatcher;
    private EpubToolBarFragment toolBar;
    private ViewerEpubPager pager;
    private ViewerEpubGestureDetectorView gestureView;
    private GestureHandler gestureHandler;
    /**
     * Read together with paginationFinished. Seek bar and page-number updates run only when this
     * is false.
     */
    private boolean paginationCancelled;
    /**
     * Number of pager items. It is the spread index of the last window page plus one, and it
     * bounds onNextPage.
     */
    private int spreadCount;
    /**
     * Index of the selected pager item, which is a spread, not a page. SpreadHelper turns it into
     * page indices.
     */
    private int currentPage;
    /**
     * Set to true only in onPreloaded, after a preload that was not cancelled. startPreload sets
     * it back to false.
     */
    private boolean paginationFinished;
    /**
     * Together with firstSelection, this decides whether the first onPageChanged after a restore
     * is ignored.
     */
    private boolean freshStart;
    private boolean firstSelection;
    private Handler handler;
    /**
     * The most recently posted PendingUpdateRunnable, kept so the next schedule can remove it.
     */
    private Runnable delayedUpdate;
    private EpubActivity.PreloadPagesTask preloadTask;
    private EpubActivity.PageCountTask pageCountTask;
    private RefreshStateTask refreshTask;
    /**
     * A cached thread pool owned by this activity, separate from the app's threadPool. It runs
     * only PreloadPagesTask.
     */
    private ExecutorService preloadExecutor;
    /**
     * Added to the swipe offset when the page shadow is positioned.
     */
    private float shadowWidth;
    private View pageShadow;
    /**
     * Obtained through getInstance, so the paginator is a shared instance. The UI thread and all
     * background tasks here read and move it.
     */
    EpubPaginator paginator;
    private EpubDataLoader loader;
    private EpubActivity.ToolBarListener toolBarListener;
    SaveProgressTask saveTask;
    private EpubActivity.PageChangeListener pageChangeListener;
    private EpubActivity.PageTurnListener pageTurnListener;

    @Override
    protected void onDestroy() {
        // Pending delayed updates and the posted setup runnable are dropped, so none runs after
        // destroy. The preload stops, since it works on the shared paginator.
        this.handler.removeCallbacksAndMessages(null);
        if(this.preloadTask != null) {
            this.preloadTask.cancel(true);
        }

        // After shutdown the executor accepts no new tasks. A preload that is already running only
        // sees the cancel flag set above.
        this.preloadExecutor.shutdown();
        if(this.loader != null) {
            // Attaching null drops the loader's link to this activity. onRestoreInstanceState
            // re-attaches a loader kept in the task holder.
            this.loader.attach(null);
        }

        super.onDestroy();
    }

    @Override
    protected void loadBookInfo() {
        (new BaseViewerActivity.LoadTask()).executeOnExecutor(MyApplication.instance.threadPool, new Void[0]);
    }

    @Override
    protected void onBookUpdated(int bookId) {
        // && binds tighter than ||, so the series check applies only when appType is 4. Example:
        // with bookId 7 and series id 12, an update for 12 resets the state only in app type 4,
        // while an update for 7 always resets it.
        if(bookId == this.state.bookId || MyApplication.instance.appInfo.appType == 4 && bookId == this.state.series.id) {
            this.resetReadingState();
        }
    }

    @Override
    protected void resetReadingState() {
        this.state.needsRefresh = false;
        if(MyApplication.instance.userConfig != null) {
            this.state.userId = MyApplication.instance.userConfig.userId;
        } else {
            // Without a user config, -1 is stored as the user id. That id is passed to the
            // progress and bookmark stores.
            this.state.userId = -1;
        }

        if(this.state.book.chargeType == 3) {
            this.state.syncPending = true;
        }

        if(this.toolBar != null) {
            this.toolBar.reset();
        }

        if(this.toolBarListener != null) {
            this.toolBarListener.refreshState();
        }

    }

    @Override
    protected void refreshToolBar() {
        this.toolBar.refreshMenu();
    }

    @Override
    public void onBookDataLoaded(BookData bookData) {
    }

    /**
     * Called from exitReader. It clears the book cache folder, stops this book's download, drops
     * all touch listeners and cancels the three tasks. Only then does it shut the preload executor
     * and release the shared paginator. cancel(true) does not wait for a task to stop.
     */
    private void releaseResources() {
        BookCacheCleaner.getInstance().clearCache(this.getCacheDir().getAbsolutePath());
        DownloadManager.getInstance().stopDownload(this.state.bookId);
        this.touchDispatcher.clearListeners();
        if(this.preloadTask != null) {
            this.preloadTask.cancel(true);
            this.preloadTask = null;
        }

        if(this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }

        if(this.saveTask != null) {
            this.saveTask.cancel(true);
            this.saveTask = null;
        }

        this.preloadExecutor.shutdown();
        this.paginator.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readSavedState must run before the window-color check, because state is null until then.
        this.setContentView(R.layout.viewer_activity_epub_base);
        this.readSavedState(savedInstanceState);
        // The window color is changed only when it differs from the stored one.
        if(WindowColorUtil.getColor(this.getWindow()) != this.state.windowColor) {
            WindowColorUtil.setColor(this.getWindow(), this.state.windowColor);
        }

        this.bindViews();
        this.initPagination();
    }

    private void initPagination() {
        this.paginator = EpubPaginator.getInstance();
        this.paginator.init(this.state);
        // The loader runs on the app thread pool. It is also stored in the task holder so that a
        // recreated activity can take it over in onRestoreInstanceState.
        this.loader = (EpubDataLoader)(new EpubDataLoader(this)).executeOnExecutor(MyApplication.instance.threadPool, new Void[0]);
        this.getTaskHolder().setLoader(this.loader);
    }

    /**
     * Runs on every creation, so the dispatcher, executor and handler are new each time.
     * freshStart is false only when a bundle is present, and the state then comes from the bundle
     * instead of the intent extra.
     */
    private void readSavedState(Bundle savedInstanceState) {
        this.firstSelection = true;
        this.touchDispatcher = new EpubActivity.TouchDispatcher();
        this.preloadExecutor = Executors.newCachedThreadPool();
        this.handler = new Handler();
        if(savedInstanceState != null) {
            this.freshStart = false;
            this.state = (EpubViewerState)savedInstanceState.getSerializable("KEY_EPUB_STATE");
        } else {
            this.freshStart = true;
            this.state = (EpubViewerState)this.getIntent().getSerializableExtra("KEY_EPUB_STATE_DATA");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state is written before super so it travels with the saved bundle.
        outState.putSerializable("KEY_EPUB_STATE", this.state);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Picks up the loader that initPagination stored, and points it at this new instance.
        this.loader = this.getTaskHolder().getLoader();
        if(this.loader != null) {
            this.loader.attach(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager is hidden in onStop and shown again here.
        this.pager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        this.pager.setVisibility(View.INVISIBLE);
        // A pending page count is dropped while stopped. onPageChanged starts a new one.
        if(this.pageCountTask != null) {
            this.pageCountTask.cancel(true);
            this.pageCountTask = null;
        }

        super.onStop();
    }

    /**
     * Records orientation, screen size and page borders in state. It then resets the paginator,
     * positions it at the saved chapter and progress, and starts a fresh preload. It must run
     * before setupPager, which sizes the pager from the paginator's window.
     */
    protected void setupLayout() {
        this.state.isLandscape = ScreenMetricsUtil.isLandscape();
        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Both branches store the display metrics width and height unchanged.
        if(this.state.isLandscape) {
            this.state.screenWidth = w;
            this.state.screenHeight = h;
        } else {
            this.state.screenWidth = w;
            this.state.screenHeight = h;
        }

        this.state.borderTopBottom = (int)this.getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        this.state.borderLeftRight = (int)this.getResources().getDimension(R.dimen.epub_page_border_left_right);
        this.paginator.reset();

        paginator.setChapter(this.state.chapterIndex);
        paginator.setPosition(paginator.locate(this.state.chapterIndex, this.state.pageProgress), 3);
        this.startPreload();
    }

    private void bindViews() {
        this.pager = (ViewerEpubPager)this.findViewById(R.id.vp_viewer_epub);
        this.pageShadow = this.findViewById(R.id.iv_page_shadow);
        this.gestureView = (ViewerEpubGestureDetectorView)this.findViewById(R.id.rl_viewer_gesture_view);
    }

    private void addToolBar() {
        // An existing fragment with this tag is reused, so a recreated activity does not add a
        // second tool bar.
        this.toolBar = (EpubToolBarFragment)this.fragmentManager.findFragmentByTag("tag_frag_epub_tool_bar");
        if(this.toolBar == null) {
            FragmentTransaction trans = this.fragmentManager.beginTransaction();
            this.toolBar = EpubToolBarFragment.create();
            trans.add(R.id.rl_epub_tool_bar_container, this.toolBar, "tag_frag_epub_tool_bar");
            trans.show(this.toolBar).commit();
        }
    }

    /**
     * Returns the pager item, that is the spread index, not a page number.
     */
    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * True only after a preload has finished without cancellation.
     */
    public boolean isLoaded() {
        return this.paginationFinished;
    }

    /**
     * Clearing both flags freezes seek bar and page-number updates until the new task reports
     * back. Any running preload is cancelled first.
     */
    private void startPreload() {
        this.paginationFinished = false;
        this.paginationCancelled = false;
        if(this.preloadTask != null) {
            this.preloadTask.cancel(true);
            this.preloadTask = null;
        }

        this.preloadTask = new EpubActivity.PreloadPagesTask();
        this.preloadTask.executeOnExecutor(this.preloadExecutor, new Void[0]);
    }

    /**
     * The seek range is totalPages - 1, and the position is indexOf minus one. Example: if indexOf
     * returns 10, the position is 9. In landscape, if the second page of the current spread maps
     * to a valid position other than loc0, it becomes 10.
     */
    private void updateSeekBarRange() {
        if(this.paginationFinished && !this.paginationCancelled) {
            int totalPages = paginator.getTotalPages();
            PagePosition loc0 = paginator.locate(state.chapterIndex, state.pageProgress);
            int page0 = paginator.indexOf(loc0) - 1;
            if(this.state.isLandscape) {
                int[] indices = SpreadHelper.getPageIndices(this.state.isLandscape, this.state.isRightToLeft, this.currentPage);
                PagePosition loc1 = paginator.positionAt(indices[1]);
                if(paginator.isValid(loc1) && (loc0.chapter != loc1.chapter || loc0.page != loc1.page)) {
                    ++page0;
                }
            }

            this.toolBar.setSeekRange(totalPages - 1, page0);
        }
    }

    /**
     * Same position calculation as updateSeekBarRange, without changing the range.
     */
    private void updateSeekBarPosition() {
        if(this.paginationFinished && !this.paginationCancelled) {
            PagePosition loc0 = paginator.locate(state.chapterIndex, state.pageProgress);
            int page0 = paginator.indexOf(loc0) - 1;

            if(state.isLandscape) {
                int[] indices = SpreadHelper.getPageIndices(state.isLandscape, state.isRightToLeft, currentPage);
                PagePosition loc1 = paginator.positionAt(indices[1]);
                if(paginator.isValid(loc1) && (loc0.chapter != loc1.chapter || loc0.page != loc1.page)) {
                    ++page0;
                }
            }
            toolBar.setSeekPosition(page0);
        }
    }

    private void setupPager() {
        // The last window page is passed as the page, so its spread index plus one is the item
        // count. Example: if the last page falls in spread 4, the pager gets 5 items.
        this.spreadCount = SpreadHelper.getSpreadIndex(this.state.isLandscape, this.state.isRightToLeft, this.paginator.getWindowPageCount(), this.paginator.getWindowPageCount()) + 1;
        EpubPagerAdapter adapter = new EpubPagerAdapter(this.getFragmentManager());
        adapter.setCount(this.spreadCount);
        this.pager.setAdapter(adapter);
        this.pager.setBookState(this.state);
        BookPageTransformer transformer = new BookPageTransformer();
        this.pageTurnListener = new EpubActivity.PageTurnListener();
        transformer.setListener(this.pageTurnListener);
        // The transformer reports swipes to PageTurnListener, which moves the page shadow.
        this.pager.setPageTransformer(true, transformer);
        // Keeps one spread on each side of the current one alive.
        this.pager.setOffscreenPageLimit(1);
        this.pageChangeListener = new EpubActivity.PageChangeListener();
        this.pager.setOnPageChangeListener(this.pageChangeListener);
        this.toolBarListener = new EpubActivity.ToolBarListener();
        // Needs toolBar, so addToolBar must have run first, as setActive ensures.
        this.toolBar.setListener(this.toolBarListener);
        this.initPageShadow();
        this.gestureHandler = new GestureHandler();
        this.gestureView.setViewerEpubGestureListener(this.gestureHandler);
        // Posted rather than run, so it executes after the current setup pass has returned to the
        // looper. onDestroy removes it if it has not run yet.
        this.handler.post(new PostSetupRunnable(this));
    }

    private void initPageShadow() {
        // The shadow stays invisible until a swipe makes it opaque.
        this.pageShadow.setAlpha(0.0F);
        this.shadowWidth = this.getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.pageShadow.getLayoutParams();
        layoutParams.height = this.state.screenHeight;
        layoutParams.topMargin = this.state.pageMargin;
        layoutParams.bottomMargin = this.state.pageMargin;
        this.pageShadow.setLayoutParams(layoutParams);
    }

    /**
     * Replaces the adapter, because a changed spreadCount only takes effect through a new one. It
     * then updates the seek range and jumps back to the saved chapter and progress.
     */
    public void refreshPager() {
        if(this.pager != null) {
            this.spreadCount = SpreadHelper.getSpreadIndex(this.state.isLandscape, this.state.isRightToLeft, this.paginator.getWindowPageCount(), this.paginator.getWindowPageCount()) + 1;
            EpubPagerAdapter adapter = new EpubPagerAdapter(this.getFragmentManager());
            adapter.setCount(this.spreadCount);
            this.pager.setAdapter(adapter);
            this.updateSeekBarRange();
            this.goToLocation(this.paginator.locate(this.state.chapterIndex, this.state.pageProgress));
        }
    }

    public void openImageLink(int pageIndex, int x, int y, int linkIndex) {
        ImageLinkFragment f = ImageLinkFragment.create(pageIndex, x, y, linkIndex);
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        // Adding to the back stack lets onBackPressed pop the image view before handleBack is
        // reached.
        trans.addToBackStack(null);
        trans.add(R.id.container_fullscreen_link, f, "tag_frag_viewer_epub_image_link").commit();
    }

    public void openLink(String href) {
        // Null or empty links are ignored.
        if(!TextUtils.isEmpty(href)) {
            this.loadUrl(href);
        }

    }

    /**
     * Jumps to the start (progress 0) of the chapter that contains the page, not to the page
     * itself. An empty position is ignored.
     */
    public void goToPage(int page) {
        int chapter = this.paginator.chapterOf(page);
        PagePosition position = this.paginator.locate(chapter, 0.0F);
        if(!position.isEmpty()) {
            this.goToLocation(position);
        }

    }

    /**
     * When setPosition returns true, state takes the new position and the pager is rebuilt, and
     * refreshPager calls this method again with the stored location. Otherwise the pager moves to
     * the spread that holds the page.
     */
    public void goToLocation(PagePosition position) {
        if(this.paginator.setPosition(position, 3)) {
            this.state.chapterIndex = position.chapter;
            // Progress is the middle of the page within its chapter. Example: page 3 of 10 gives
            // (3 - 0.5) / 10 = 0.25.
            this.state.pageProgress = ((float)position.page - 0.5F) / (float)position.pageCount;
            this.refreshPager();
        } else {
            int page = this.paginator.pageOf(position);
            this.setCurrentPage(SpreadHelper.getSpreadIndex(this.state.isLandscape, this.state.isRightToLeft, this.paginator.getWindowPageCount(), page));
        }

    }

    /**
     * ViewPager fires no selection when the item is already current, so that case calls
     * onPageChanged directly. Otherwise ignorePageEvent is set, and PageTurnListener.onPageTurnEnd
     * clears it.
     */
    private void setCurrentPage(int page) {
        if(this.pager.getCurrentItem() != page) {
            this.state.ignorePageEvent = true;
            this.pager.setCurrentItem(page);
        } else {
            this.pageChangeListener.onPageChanged(page);
        }

    }

    private void startPageCount(PagePosition position) {
        // Only the newest count is kept. An earlier one is cancelled before a new one starts.
        if(this.pageCountTask != null) {
            this.pageCountTask.cancel(true);
            this.pageCountTask = null;
        }

        this.pageCountTask = new EpubActivity.PageCountTask();
        this.pageCountTask.executeOnExecutor(MyApplication.instance.threadPool, new PagePosition[]{position});
    }

    /**
     * Debounces with a 500 ms delay. Example: three page turns within half a second remove the
     * first two runnables, so only the last one runs.
     */
    private void scheduleDelayedUpdate() {
        if(this.delayedUpdate != null) {
            this.handler.removeCallbacks(this.delayedUpdate);
        }

        this.delayedUpdate = new PendingUpdateRunnable(this);
        this.handler.postDelayed(this.delayedUpdate, 500L);
    }

    /**
     * In landscape both pages of the spread update their bookmark markers, but the tool bar
     * checkbox follows only the first page, idx0.
     */
    private void updateToolBarState() {
        int[] indices = SpreadHelper.getPageIndices(this.state.isLandscape, this.state.isRightToLeft, this.currentPage);
        int idx0 = indices[0];
        int idx1 = idx0 + 1;
        int total = this.paginator.getWindowPageCount();
        boolean hasLeft;

        if(this.state.isLandscape) {
            hasLeft = this.syncBookmarkState(idx0, total);
            this.syncBookmarkState(idx1, total);
            this.toolBar.setBookmarkChecked(hasLeft);
        } else {
            hasLeft = this.syncBookmarkState(idx0, total);
            this.toolBar.setBookmarkChecked(hasLeft);
        }
    }

    private boolean syncBookmarkState(int pageIndex, int total) {
        // Pages that PdfPageUtil reports as not visible, and empty positions, return false with no
        // notification.
        if(PdfPageUtil.isPageVisible(this.state.isLandscape, false, !this.state.isRightToLeft, total, pageIndex, this.state.needsRefresh)) {
            PagePosition loc = this.paginator.positionAt(pageIndex);
            if(!loc.isEmpty()) {

                float min = 0.0F;
                float max = 0.0F;
                int chapterIndex = 0;
                if(loc != null) {
                    chapterIndex = loc.chapter;
                    min = (float)(loc.page - 1) / (float)loc.pageCount;
                    max = (float)loc.page / (float)loc.pageCount;
                }

                // The page's share of its chapter is scaled to 0..100000. Example: page 3 of 10
                // covers 20000 up to but not including 30000, so a bookmark in that chapter at
                // 25000 matches.
                int minPos = (int)(min * 100000.0F);
                int maxPos = (int)(max * 100000.0F);
                boolean found = false;

                for(int i = this.state.bookmarks.size() - 1; i >= 0; --i) {
                    Bookmark b = this.state.bookmarks.get(i);
                    if(b.chapter == chapterIndex && b.position >= minPos && b.position < maxPos) {
                        found = true;
                    }
                }

                if(found) {
                    this.notifyBookmark(pageIndex, true);
                    return found;
                }

                this.notifyBookmark(pageIndex, false);
                return found;
            }
        }

        return false;
    }

    private void notifyBookmark(int pageIndex, boolean has) {
        // The listener is chosen by the current spread, and the page index tells it which page of
        // that spread changed.
        this.touchDispatcher.dispatchBookmark(this.currentPage, pageIndex, has);
    }

    @Override
    public void onTocItemSelected(int index) {
        PagePosition loc = this.paginator.tocEntryLocation(index);
        // Entries without a location are ignored.
        if(!loc.isEmpty()) {
            this.dismissMenuAndGoTo(loc);
        }

    }

    @Override
    public void onBookmarkSelected(int chapter, float progress) {
        PagePosition loc = this.paginator.locate(chapter, progress);
        // A bookmark past the chapter's start moves the location on by one page. It never moves
        // past the chapter's last page.
        if(progress > 0.0F && loc.page < loc.pageCount) {
            ++loc.page;
        }

        if(!loc.isEmpty()) {
            this.dismissMenuAndGoTo(loc);
        }

    }

    private void dismissMenuAndGoTo(PagePosition locus) {
        // dismissAllowingStateLoss does not throw when the activity's state has already been
        // saved.
        EpubMenuDialog menu = (EpubMenuDialog)this.fragmentManager.findFragmentByTag("tag_frag_epub_menu");
        if(menu != null) {
            menu.dismissAllowingStateLoss();
        }

        this.goToLocation(locus);
    }

    public void hideToolBarMenu() {
        this.toolBar.hideMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The menu key toggles the tool bar menu and is consumed.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            this.toolBar.toggleMenu();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back stack entries, such as an open image link, are popped first. Only an empty stack
        // reaches handleBack.
        if(this.fragmentManager.getBackStackEntryCount() == 0) {
            this.handleBack();
        } else {
            super.onBackPressed();
        }

    }

    private void handleBack() {
        // In paged mode, back only toggles the tool bar menu. Otherwise it leaves the reader.
        if(this.state.isPaged) {
            this.toolBar.toggleMenu();
        } else {
            this.exitReader();
        }

    }

    private void exitReader() {
        // Clears the application's open-book markers before tearing down.
        MyApplication.instance.isUpdateChecked = false;
        MyApplication.instance.openBookId = -1;
        this.releaseResources();
        this.prepareExit();
        // Calls Activity's onBackPressed directly, skipping this class's override, so the back
        // stack check is not repeated.
        super.onBackPressed();
    }

    public void releaseLoader() {
        // Removes the loader from the task holder too, so a later recreation does not re-attach
        // it.
        this.getTaskHolder().setLoader(null);
        this.loader = null;
    }

    /**
     * When true, the order matters: setupLayout positions the paginator and starts the preload,
     * addToolBar creates the tool bar that setupPager needs, and refreshPager then jumps to the
     * saved location. When false, the reader exits. The loader is released in both cases.
     */
    public void setActive(boolean active) {
        if(active) {
            this.bookLoaded = true;
            this.setupLayout();
            this.addToolBar();
            this.setupPager();
            this.refreshPager();
        } else {
            this.bookLoaded = false;
            this.exitReader();
        }

        this.releaseLoader();
    }

    class SaveProgressTask extends AsyncTask<Void, Void, Void> {

        /**
         * Progress is stored only for book type 1, with a timestamp in seconds. A page statistic
         * is recorded for the same chapter.
         */
        protected Void saveProgress(Void... params) {
            if(1 == EpubActivity.this.state.book.type) {
                BookCacheCleaner.getInstance().saveProgress(EpubActivity.this.state.bookId, EpubActivity.this.state.userId, EpubActivity.this.state.chapterIndex, EpubActivity.this.state.pageProgress, System.currentTimeMillis() / 1000L);
                StatApi.recordPage(EpubActivity.this.state.bookId, EpubActivity.this.state.chapterIndex);
            }
            return null;
        }

        protected void onSaveDone(Void result) {
            // Runs on the UI thread after the save, to refresh the bookmark markers and checkbox.
            EpubActivity.this.updateToolBarState();
        }

        @Override
        protected Void doInBackground(Void ...params) {
            return this.saveProgress(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            this.onSaveDone(aVoid);
        }
    }

    /**
     * Listeners are keyed by pager item, so there is one per spread. Adding another listener for
     * the same key replaces the old one.
     */
    public class TouchDispatcher {
        private SparseArray<EpubActivity.TouchListener> listeners = new SparseArray<>();

        public void clearListeners() {
            this.listeners.clear();
        }

        public void addListener(int page, EpubActivity.TouchListener listener) {
            this.listeners.put(page, listener);
        }

        public void removeListener(int page) {
            this.listeners.remove(page);
        }

        public void loadLink(String href) {
            // The paginator moves to the link target, and the pager is rebuilt from the updated
            // state unless the activity is already destroyed.
            EpubActivity.this.paginator.loadLink(href);
            if(!EpubActivity.this.isDestroyed()) {
                EpubActivity.this.refreshPager();
            }

        }

        public void refreshPageNumbers(int page) {
            EpubActivity.TouchListener li = this.listeners.get(page);
            if(li != null) {
                li.refreshPageNumbers();
            }

        }

        /**
         * Returns false when no listener is registered for the item.
         */
        public boolean dispatchTouchStart(int page, float xPercentage, float yPercentage) {
            boolean hasHit = false;
            EpubActivity.TouchListener li = this.listeners.get(page);
            if(li != null) {
                hasHit = li.onTouchStart(xPercentage, yPercentage);
            }

            return hasHit;
        }

        public boolean dispatchTouchEnd(int page, float xPercentage, float yPercentage) {
            boolean hasHit = false;
            EpubActivity.TouchListener li = this.listeners.get(page);
            if(li != null) {
                hasHit = li.onTouchEnd(xPercentage, yPercentage);
            }

            return hasHit;
        }

        public void dispatchBookmark(int currentPage, int pageIndex, boolean has) {
            // Keyed by the spread, and the page index is passed through to the listener.
            EpubActivity.TouchListener li = this.listeners.get(currentPage);
            if(li != null) {
                li.onBookmarkChanged(pageIndex, has);
            }

        }
    }

    public interface TouchListener {
        void refreshPageNumbers();

        void onBookmarkChanged(int pageIndex, boolean has);

        boolean onTouchStart(float x, float y);

        boolean onTouchEnd(float x, float y);
    }

    private class PageTurnListener implements BookPageTransformer.TransformListener {

        @Override
        public void onPageShadowSwipe(View page, float dx) {
            EpubActivity.this.pageShadow.setAlpha(1.0F);
            // The shadow sits shadowWidth to the right of the swipe offset.
            EpubActivity.this.pageShadow.setTranslationX(EpubActivity.this.shadowWidth + dx);
        }

        @Override
        public void onPageTurnEnd() {
            EpubActivity.this.pageShadow.setAlpha(0.0F);
            // Ends the suppression that setCurrentPage started for programmatic turns.
            EpubActivity.this.state.ignorePageEvent = false;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float offset, int offsetPx) {
        }

        @Override
        public void onPageSelected(int position) {
            this.onPageChanged(position);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
        }

        /**
         * A fresh start handles every selection. A restored activity drops only the first one,
         * since firstSelection is cleared either way.
         */
        public void onPageChanged(int page) {
            if(!EpubActivity.this.freshStart && EpubActivity.this.firstSelection) {
                // A restored activity skips the first selection event
                EpubActivity.this.firstSelection = false;
            } else {
                EpubActivity.this.freshStart = false;
                EpubActivity.this.firstSelection = false;
                EpubActivity.this.currentPage = page;
                int[] indices = SpreadHelper.getPageIndices(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, page);
                int idx0 = indices[0];
                // An index below 1 means the first slot of the spread holds no page, as can happen
                // on a spread's edge, so the second slot gives the position.
                if(idx0 < 1) {
                    idx0 = indices[1];
                }

                PagePosition loc = EpubActivity.this.paginator.positionAt(idx0);
                EpubActivity.this.state.chapterIndex = loc.chapter;
                // Stores the middle of the page as progress, the same formula as goToLocation, so
                // locate maps it back to the same page.
                EpubActivity.this.state.pageProgress = ((float)loc.page - 0.5F) / (float)loc.pageCount;
                if(EpubActivity.this.paginationFinished && !EpubActivity.this.paginationCancelled) {
                    int page0 = EpubActivity.this.paginator.indexOf(loc);
                    int min = 0;
                    // A two-page spread shows a range. Example: if indexOf gives 10 and the second
                    // page is valid, the labels get min 10 and page 11. A single page keeps min 0.
                    if(indices[0] >= 1 && EpubActivity.this.paginator.isValid(EpubActivity.this.paginator.positionAt(indices[1]))) {
                        min = page0;
                        ++page0;
                    }
                    EpubActivity.this.toolBar.setPageNumbers(min, page0, EpubActivity.this.paginator.getTotalPages());
                } else {
                    // Before pagination finishes, no total is known, so only the label is
                    // refreshed.
                    EpubActivity.this.toolBar.updatePageLabel();
                }

                // Runs on every accepted change to re-check the spread count and to debounce the
                // delayed update.
                EpubActivity.this.startPageCount(loc);
                EpubActivity.this.scheduleDelayedUpdate();
                if(EpubActivity.this.paginationFinished && !EpubActivity.this.paginationCancelled) {
                    EpubActivity.this.updateSeekBarPosition();
                    EpubActivity.this.touchDispatcher.refreshPageNumbers(page);
                }
            }

        }
    }


    private class ToolBarListener implements EpubToolBarFragment.Listener {

        @Override
        public void onClose() {
            EpubActivity.this.exitReader();
        }

        @Override
        public void onBookmarkClick() {
            int[] indices = SpreadHelper.getPageIndices(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, EpubActivity.this.currentPage);
            int idx0 = indices[0];
            int idx1 = idx0 + 1;
            int total = EpubActivity.this.paginator.getWindowPageCount();
            if(EpubActivity.this.state.isLandscape) {
                if(PdfPageUtil.isPageVisible(true, false, !EpubActivity.this.state.isRightToLeft, total, idx0, EpubActivity.this.state.needsRefresh)) {
                    this.toggleBookmark(idx0, total);
                } else {
                    this.toggleBookmark(idx1, total);
                }
            } else {
                this.toggleBookmark(idx0, total);
            }

        }

        /**
         * Uses the same 0..100000 page range as syncBookmarkState. Every matching bookmark is
         * removed, walking backwards so removals don't shift unvisited entries. If none matched,
         * one bookmark is added at the page's start, minPos, and persisted with the index of the
         * new entry.
         */
        private void toggleBookmark(int pageIndex, int total) {
            if(PdfPageUtil.isPageVisible(EpubActivity.this.state.isLandscape, false, !EpubActivity.this.state.isRightToLeft, total, pageIndex, EpubActivity.this.state.needsRefresh)) {
                PagePosition loc = EpubActivity.this.paginator.positionAt(pageIndex);
                if(!loc.isEmpty()) {
                    float min = 0.0F;
                    float max = 0.0F;
                    int chapterIndex = 0;
                    if(loc != null) {
                        chapterIndex = loc.chapter;
                        min = (float)(loc.page - 1) / (float)loc.pageCount;
                        max = (float)loc.page / (float)loc.pageCount;
                    }
                    int minPos = (int)(min * 100000.0F);
                    int maxPos = (int)(max * 100000.0F);
                    boolean removed = false;

                    for(int i = EpubActivity.this.state.bookmarks.size() - 1; i >= 0; --i) {
                        Bookmark b = EpubActivity.this.state.bookmarks.get(i);
                        if(b.chapter == chapterIndex && b.position >= minPos && b.position < maxPos) {
                            EpubActivity.this.state.bookmarks.remove(b);
                            removed = true;
                        }
                    }

                    if(removed) {
                        EpubActivity.this.notifyBookmark(pageIndex, false);
                        EpubActivity.this.toolBar.setBookmarkChecked(false);
                        BookCacheCleaner.getInstance().removeBookmark(loc, EpubActivity.this.state.bookId, EpubActivity.this.state.userId);
                    } else {
                        EpubActivity.this.notifyBookmark(pageIndex, true);
                        EpubActivity.this.toolBar.setBookmarkChecked(true);
                        // The time is stored in whole seconds.
                        Bookmark bookmark = new Bookmark(chapterIndex, minPos, "", (int)(System.currentTimeMillis() / 1000L));
                        EpubActivity.this.state.bookmarks.add(bookmark);
                        BookCacheCleaner.getInstance().saveBookmark(EpubActivity.this.state.bookmarks, EpubActivity.this.state.bookmarks.size() - 1, pageIndex, EpubActivity.this.paginator, EpubActivity.this.state.bookId, EpubActivity.this.state.userId);
                    }
                }
            }

        }

        public void refreshState() {
            // Cancels an earlier refresh so only the latest layout is applied.
            if(EpubActivity.this.refreshTask != null) {
                EpubActivity.this.refreshTask.cancel(true);
                EpubActivity.this.refreshTask = null;
            }

            EpubActivity.this.refreshTask = new RefreshStateTask();
            EpubActivity.this.refreshTask.executeOnExecutor(MyApplication.instance.threadPool, new Void[0]);
        }

        @Override
        public void onLinkSelected(String href) {
            EpubActivity.this.touchDispatcher.loadLink(href);
        }

        @Override
        public void onLayoutSettingsChanged() {
            // The paginator is reset and put back at the saved chapter and progress before
            // preloading, so that page counts are rebuilt around the current position.
            EpubActivity.this.paginator.reset();
            EpubActivity.this.paginator.setPosition(EpubActivity.this.paginator.locate(EpubActivity.this.state.chapterIndex, EpubActivity.this.state.pageProgress), 3);
            EpubActivity.this.startPreload();
            if(!EpubActivity.this.isDestroyed()) {
                EpubActivity.this.refreshPager();
                EpubActivity.this.toolBar.refreshTitle();
                EpubActivity.this.toolBar.updatePageLabel();
            }

        }

        @Override
        public void onPrevChapterRequest() {
            // In landscape, if the first page of the spread is the last page of a multi-page
            // chapter, this jumps to that chapter's page 1 instead. Example: left page 5 of 5 goes
            // to page 1 of the same chapter.
            if(EpubActivity.this.state.isLandscape) {
                int[] indices = SpreadHelper.getPageIndices(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, EpubActivity.this.currentPage);
                if(indices[0] > 0) {
                    PagePosition loc = EpubActivity.this.paginator.positionAt(indices[0]);
                    if(!loc.isEmpty() && loc.pageCount > 1 && loc.page == loc.pageCount) {
                        loc.page = 1;
                        EpubActivity.this.goToLocation(loc);
                        return;
                    }
                }
            }

            PagePosition position = EpubActivity.this.paginator.prevFrom(EpubActivity.this.state.chapterIndex);
            // Moves only if prevFrom found an earlier chapter.
            if(position.chapter < EpubActivity.this.state.chapterIndex) {
                EpubActivity.this.goToLocation(position);
            }

        }

        @Override
        public void onNextChapterRequest() {
            int chapter = EpubActivity.this.state.chapterIndex;
            // In landscape, the base chapter is taken from the spread's second page when that page
            // is within the window. A spread that straddles two chapters therefore skips past the
            // later one.
            if(EpubActivity.this.state.isLandscape) {
                int[] indices = SpreadHelper.getPageIndices(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, EpubActivity.this.currentPage);
                if(indices[1] <= EpubActivity.this.paginator.getWindowPageCount()) {
                    PagePosition loc = EpubActivity.this.paginator.positionAt(indices[1]);
                    if(!loc.isEmpty()) {
                        chapter = loc.chapter;
                    }
                }
            }

            PagePosition position = EpubActivity.this.paginator.nextFrom(chapter);
            // Moves only if nextFrom found a later chapter.
            if(position.chapter > chapter) {
                EpubActivity.this.goToLocation(position);
            }

        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onSeekToPage(int index) {
            // Ignored until preloading finishes. The seek bar is zero-based and pageAt takes index
            // + 1, matching the minus one in updateSeekBarPosition.
            if(EpubActivity.this.paginationFinished && !EpubActivity.this.paginationCancelled) {
                PagePosition position = EpubActivity.this.paginator.pageAt(index + 1);
                EpubActivity.this.goToLocation(position);
            }

        }
    }

    /**
     * Turns taps and swipes into spread steps bounded to 0..spreadCount - 1, toggles or hides the
     * tool bar, and forwards raw touches to the current spread's listener.
     */
    private class GestureHandler implements ViewerEpubGestureDetectorView.GestureListener {

        @Override
        public void onPrevPage() {
            if(EpubActivity.this.currentPage > 0) {
                EpubActivity.this.setCurrentPage(EpubActivity.this.currentPage - 1);
            }

        }

        @Override
        public void onNextPage() {
            if(EpubActivity.this.currentPage < EpubActivity.this.spreadCount - 1) {
                EpubActivity.this.setCurrentPage(EpubActivity.this.currentPage + 1);
            }

        }

        @Override
        public void onCenterTap() {
            EpubActivity.this.toolBar.toggleMenu();
        }

        @Override
        public void onFlingStart(float startY, float endY) {
            EpubActivity.this.toolBar.hideBars();
        }

        @Override
        public void onMotionEvent(MotionEvent event) {
        }

        @Override
        public boolean onTouchStartAt(float x, float y) {
            return EpubActivity.this.touchDispatcher.dispatchTouchStart(EpubActivity.this.currentPage, x, y);
        }

        @Override
        public boolean onTouchEndAt(float x, float y) {
            return EpubActivity.this.touchDispatcher.dispatchTouchEnd(EpubActivity.this.currentPage, x, y);
        }
    }

    private class PageCountTask extends AsyncTask<PagePosition, Object, Integer> {

        /**
         * A task cancelled before it starts returns 0. Otherwise the shared paginator moves to the
         * position, and the spread count is computed like in setupPager.
         */
        protected Integer countPages(PagePosition... params) {
            int count = 0;
            if(this.isCancelled()) {
                count = 0;
            } else {
                PagePosition position = params[0];
                EpubActivity.this.paginator.setPosition(position, 3);
                int pageCount = EpubActivity.this.paginator.getWindowPageCount();
                count = SpreadHelper.getSpreadIndex(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, pageCount, pageCount) + 1;
            }

            return count;
        }

        protected void onCountReady(Integer integer) {
            super.onPostExecute(integer);
            // The pager is rebuilt only when the count is positive and differs from the adapter's,
            // so a cancelled or unchanged count does nothing.
            if(!EpubActivity.this.isDestroyed() && integer > 0 && EpubActivity.this.pager.getAdapter().getCount() != integer) {
                EpubActivity.this.refreshPager();
            }

        }

        @Override
        protected Integer doInBackground(PagePosition... params) {
            return this.countPages(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            this.onCountReady(integer);
        }
    }

    private class PreloadPagesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Walks from 1 to state.pageCount, passing each value to preloadChapter. Cancellation is
         * checked before and after each step, with a 100 ms pause between steps. Example: a
         * pageCount of 20 takes at least 2 s. An interrupt from cancel(true) during the sleep is
         * caught, and the next check ends the loop with false.
         */
        protected Boolean preloadPages(Void... params) {
            boolean ret = true;
            int pageCount = EpubActivity.this.state.pageCount;

            for(int i = 1; i <= pageCount; ++i) {
                if(this.isCancelled()) {
                    ret = false;
                    break;
                }

                EpubActivity.this.paginator.preloadChapter(i);
                if(this.isCancelled()) {
                    ret = false;
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task, so this runs only for a completed
         * run. It marks pagination done and sets page numbers and the seek range from the saved
         * position, using the same two-page rule as onPageChanged.
         */
        protected void onPreloaded(Boolean ret) {
            if(!EpubActivity.this.paginationCancelled && ret) {
                EpubActivity.this.paginationFinished = true;
                if(!EpubActivity.this.isDestroyed()) {
                    EpubActivity.this.touchDispatcher.refreshPageNumbers(EpubActivity.this.currentPage);
                    int[] indices = SpreadHelper.getPageIndices(EpubActivity.this.state.isLandscape, EpubActivity.this.state.isRightToLeft, EpubActivity.this.currentPage);
                    PagePosition loc = EpubActivity.this.paginator.locate(EpubActivity.this.state.chapterIndex, EpubActivity.this.state.pageProgress);
                    int page = EpubActivity.this.paginator.indexOf(loc);
                    int min = 0;
                    if(indices[0] >= 1 && EpubActivity.this.paginator.isValid(EpubActivity.this.paginator.positionAt(indices[1]))) {
                        min = page;
                        ++page;
                    }

                    EpubActivity.this.toolBar.setPageNumbers(min, page, EpubActivity.this.paginator.getTotalPages());
                    EpubActivity.this.updateSeekBarRange();
                }
            }

        }

        @Override
        protected Boolean doInBackground(Void ...params) {
            return this.preloadPages(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            this.onPreloaded(aBoolean);
        }
    }

    private class RefreshStateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs in the background. It applies the current layout flags around the saved position
         * and recomputes state.pageCount, which bounds the next preload's loop.
         */
        protected Void computeState(Void... params) {
            PagePosition position = EpubActivity.this.paginator.locate(EpubActivity.this.state.chapterIndex, EpubActivity.this.state.pageProgress);
            EpubActivity.this.paginator.applyLayout(EpubActivity.this.state.needsRefresh, EpubActivity.this.state.isAltLayout, position, 3);
            EpubActivity.this.state.pageCount = EpubActivity.this.paginator.computePageCount();
            return null;
        }

        /**
         * The pager is rebuilt first and the preload restarted after it, so the seek bar stays
         * frozen until the new counts are ready.
         */
        protected void onStateReady(Void result) {
            if(!EpubActivity.this.isDestroyed()) {
                EpubActivity.this.refreshPager();
                EpubActivity.this.startPreload();
                EpubActivity.this.toolBar.refreshTitle();
                EpubActivity.this.toolBar.updatePageLabel();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.computeState(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            this.onStateReady(aVoid);
        }
    }
}
