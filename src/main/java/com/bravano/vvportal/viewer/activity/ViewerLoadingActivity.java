/*
 * Shows a loading screen while a book or course is fetched, then builds the state for the matching
 * viewer and starts it. onCreate reads the book id, lesson id and type from the launching intent,
 * registers LoadActionReceiver and, on a fresh start only, asks BookCacheCleaner to load the book.
 * Broadcasts then drive the flow: progress actions move the bar, stop actions cancel, and open
 * actions go through handleDownloadInfo or openIfDownloaded into scheduleOpen, which posts a
 * delayed ScheduleOpenTask. OpenBookThread builds a PdfState, EpubViewerState or course MediaState
 * off the UI thread, starts the viewer through onLoadFinished and then finishes this screen. The
 * destroyed flag, set in onDestroy, is shared with that thread so it stops early once the screen
 * is gone.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.TextView;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.data.session.LifecycleTracker;
import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.entity.BookSection;
import com.bravano.vvportal.helper.BookTypeUtil;
import com.bravano.vvportal.common.StatisticsInit;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.helper.course.CourseActivityLauncher;
import com.bravano.vvportal.helper.viewer.ViewerThemeConfig;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.statistic.StatisticsReporter;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.ViewerConfig;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.ViewerBookConfig;
import com.bravano.vvportal.viewer.pdf.state.PdfState;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewerLoadingActivity extends BaseActivity {
    /**
     * Written on the UI thread in onDestroy and read by OpenBookThread, so a build that finishes
     * after the screen closed does not launch a viewer.
     */
    private boolean destroyed;
    private Handler handler;
    private int bookId;
    private int lessonId;
    private int bookType;
    /**
     * Set once the viewer intent has been started; it is saved across recreation and makes
     * cancelLoading finish the screen without stopping the download.
     */
    private boolean viewerStarted;
    /**
     * Last percentage shown, kept so it can be saved in onSaveInstanceState and shown again after
     * recreation.
     */
    private int downloadProgress;
    private ViewerLoadingActivity.LoadActionReceiver loadReceiver;
    private BookDownloadProgressBar progressBar;
    private TextView progressText;
    /**
     * Remembered from the first open broadcast so later broadcasts that carry no DownloadInfo can
     * act on the same book; it stays null until then.
     */
    private DownloadInfo pendingDownloadInfo;

    @Override
    protected void onDestroy() {
        // The receiver is registered only when the intent carried a book id, so on the early-exit
        // path loadReceiver is still null here.
        ReceiverUtil.unregisterReceiver(loadReceiver);
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate: viewerStarted through readSavedState and the
        // progress through applyLoadingState.
        outState.putBoolean("KEY_VIEWER_START", this.viewerStarted);
        outState.putInt("KEY_DOWNLOAD_PROGRESS", this.downloadProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.getInstance().onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleTracker.getInstance().onActivityStop();
    }

    @Override
    protected void onPause() {
        // isLoadingScreenShown is true only while this screen is in the foreground.
        MyApplication.instance.isLoadingScreenShown = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyApplication.instance.isLoadingScreenShown = true;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh Handler is created on the UI thread so tasks posted by scheduleOpen later run on
        // that thread.
        ActivityUtil.setupActivity(this);
        this.handler = new Handler();
        Intent intent = this.getIntent();
        // Each missing extra defaults to -1; a missing book id ends the screen below, while a
        // missing type just counts as a non-course book.
        this.bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
        this.lessonId = intent.getIntExtra("KEY_BOOK_LESSON_ID", -1);
        this.bookType = intent.getIntExtra("KEY_BOOK_TYPE", -1);
        // Course screens use a layout without the progress widgets, so initViews is skipped and
        // progressBar and progressText stay null; updateProgress checks for null and does nothing
        // for them.
        boolean isCourse = BookTypeUtil.isCourse(this.bookType);
        if (isCourse) {
            this.setContentView(R.layout.viewer_activity_loading_course);
        } else {
            this.setContentView(R.layout.viewer_activity_loading_book);
        }

        // Restores viewerStarted before anything below can call cancelLoading, so a restored
        // screen whose viewer already started does not stop the download.
        this.readSavedState(savedInstanceState);
        if (!isCourse) {
            this.initViews();
            this.applyLoadingState(savedInstanceState);
        }

        if (this.bookId == -1) {
            this.cancelLoading();
        } else {
            this.registerLoadReceiver();
            // After recreation the load is not requested again; the screen relies on the
            // broadcasts of the load that is already running.
            if (savedInstanceState == null) {
                BookCacheCleaner.getInstance().loadBook(this.bookId, this.bookType);
            }
        }

    }

    private void initViews() {
        this.progressBar = (BookDownloadProgressBar) this.findViewById(R.id.progress_loading);
        this.progressText = (TextView) this.findViewById(R.id.tv_progress);
    }

    /**
     * Sets up the bar's colours and a starting value of 0, then, when the screen is being
     * recreated, shows the saved percentage again through updateProgress using this screen's own
     * book id.
     */
    private void applyLoadingState(Bundle savedInstanceState) {
        if (this.progressBar != null) {
            Resources res = this.getResources();
            this.progressBar.setBgProgressColor(res.getColor(R.color.progress_bar_bg_viewer_loading));
            this.progressBar.setProgressColor(res.getColor(R.color.text_viewer_loading));
            this.progressBar.setDefProgress(0);
        }

        if (savedInstanceState != null) {
            int progress = savedInstanceState.getInt("KEY_DOWNLOAD_PROGRESS", 0);
            this.updateProgress(this.bookId, progress);
        }

    }

    /**
     * Ignores updates for other books and for a screen without a book id. For example, with bookId
     * 42 a broadcast for id 7 is dropped, while one for 42 with 57 shows "57%" and moves the bar
     * to 57.
     */
    private void updateProgress(int bookId, int progress) {
        if (this.bookId != -1 && this.bookId == bookId) {
            this.downloadProgress = progress;
            if (this.progressText != null) {
                this.progressText.setText(String.format("%d%%", progress));
            }

            if (this.progressBar != null) {
                this.progressBar.setProgress(progress);
            }
        }

    }

    /**
     * Stops this book's download only while no viewer has been started, then finishes the screen
     * in either case.
     */
    protected void cancelLoading() {
        if (!this.viewerStarted) {
            DownloadManager.getInstance().stopDownload(this.bookId);
        }

        this.finish();
    }

    private void readSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.viewerStarted = savedInstanceState.getBoolean("KEY_VIEWER_START", false);
        }

        // Cleared on every create so a recreated instance starts out as not destroyed.
        this.destroyed = false;
    }

    /**
     * Six actions are handled: two open actions, two stop actions and two progress actions;
     * progress is applied only when the action matches the screen's book type.
     */
    private void registerLoadReceiver() {
        this.loadReceiver = new ViewerLoadingActivity.LoadActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_stop_load_open_book");
        filter.addAction("action_stop_load_open_book_2");
        filter.addAction("action_stop_load_not_open_book");
        filter.addAction("action_stop_load_when_not_open_book");
        filter.addAction("download_update_progress");
        filter.addAction("download_pdf_loading_update_progress");
        ReceiverUtil.registerReceiver(this.loadReceiver, filter);
    }

    /**
     * Cancels only when the broadcast is for this book, an open request has already been seen, and
     * that book is still not ready on disk; a book that is ready keeps loading.
     */
    private void stopLoadIfBookMatches(int bookId) {
        if (this.bookId == bookId && this.pendingDownloadInfo != null) {
            DownloadInfo downloadInfo = this.pendingDownloadInfo;
            if (!BookCacheCleaner.getInstance().isBookReady(downloadInfo.bookId, downloadInfo.bookType)) {
                this.cancelLoading();
            }
        }

    }

    /**
     * Marks the update check as done, records which book is open and sets viewerStarted before
     * starting the viewer, so the cancelLoading that follows in OpenBookThread only finishes this
     * screen. A null intent is skipped, leaving only the flags set.
     */
    private void onLoadFinished(int downloadType, Intent intent) {
        MyApplication.instance.isUpdateChecked = true;
        MyApplication.instance.openBookId = this.bookId;
        this.viewerStarted = true;
        if (intent != null) {
            this.startActivity(intent);
        }

    }

    private void showMessageOnUi(int resId) {
        this.runOnUiThread(new ShowMessageTask(this, resId));
    }

    /**
     * Used for the second open broadcast: it opens at once when the book is ready and cancels
     * otherwise, so at this point there is no more waiting. Types 0 and 1 first show 100%.
     */
    private boolean openIfDownloaded(DownloadInfo info) {
        boolean isDownloaded = BookCacheCleaner.getInstance().isBookReady(info.bookId, info.bookType);
        if (isDownloaded) {
            if ((info.bookType == 0 || info.bookType == 1)) {
                this.updateProgress(info.bookId, 100);
            }
        }

        if (isDownloaded) {
            this.scheduleOpen(true, info);
        } else {
            this.cancelLoading();
        }

        return isDownloaded;
    }

    /**
     * Chooses between opening now and waiting. Type 1 opens as soon as the book is ready. Other
     * types also need either no network or a true KEY_BOOK_FINISH flag; for example, a ready
     * type-0 book with network and a false flag only gets waitingOpen set and waits for the second
     * open broadcast.
     */
    private void handleDownloadInfo(DownloadInfo info, boolean isBookDownloaded) {
        boolean isDownloaded = BookCacheCleaner.getInstance().isBookReady(info.bookId, info.bookType);
        if (isDownloaded) {
            if ((info.bookType == 0 || info.bookType == 1)) {
                this.updateProgress(info.bookId, 100);
            }
        }

        if (info.bookType == 1) {
            this.scheduleOpen(isDownloaded, info);
        } else {
            boolean shouldOpen = isDownloaded && (!NetworkUtil.isNetworkAvailable() || isBookDownloaded);
            this.scheduleOpen(shouldOpen, info);
        }

    }

    /**
     * Opening is delayed by 300 ms on the UI handler; when not opening, only the waitingOpen flag
     * on the shared DownloadInfo records that an open is still owed.
     */
    private void scheduleOpen(boolean openNow, DownloadInfo downloadInfo) {
        if (openNow) {
            this.handler.postDelayed(new ScheduleOpenTask(this, downloadInfo), 300L);
        } else {
            downloadInfo.waitingOpen = true;
        }

    }

    /**
     * Shared setup for both PDF and EPUB states; it returns the stored ViewerBookConfig so each
     * builder can read its page and layout fields. openTime is stored in whole seconds.
     */
    private ViewerBookConfig fillViewerConfig(ViewerConfig viewerConfig, BookData bookData, BookSection bookSection, DownloadInfo downloadInfo) throws SQLException {
        ViewerBookConfig vbc = LessonDataManager.getInstance().getBookConfig(downloadInfo.bookId);
        viewerConfig.openTime = (int) (System.currentTimeMillis() / 1000L);
        viewerConfig.book = bookData;
        viewerConfig.series = bookSection;
        // Access rules: a preview (readMode 2) can never read all; payType 3 always can; payType 2
        // can only when a user is logged in with memberType 2; anything else cannot.
        viewerConfig.isPreview = bookData.readMode == 2;
        if (viewerConfig.isPreview) {
            viewerConfig.canReadAll = false;
        } else if (bookData.payType == 3) {
            viewerConfig.canReadAll = true;
        } else if (bookData.payType == 2 && MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.memberType == 2) {
            viewerConfig.canReadAll = true;
        } else {
            viewerConfig.canReadAll = false;
        }

        viewerConfig.bookId = downloadInfo.bookId;
        viewerConfig.bookCode = downloadInfo.bookCode;
        viewerConfig.openSource = downloadInfo.openSource;
        // Direction type 2 means right to left and share type 1 allows sharing; every other value
        // turns the flag off.
        viewerConfig.isRightToLeft = 2 == vbc.directionType;
        viewerConfig.canShare = 1 == vbc.shareType;
        viewerConfig.density = ScreenMetricsUtil.getDisplayMetrics().density;
        return vbc;
    }

    private PdfState buildPdfState(BookData bookData, BookSection bookSection, DownloadInfo downloadInfo) throws SQLException {
        PdfState pdfState = new PdfState();
        ViewerBookConfig vbc = this.fillViewerConfig(pdfState, bookData, bookSection, downloadInfo);
        if (MyApplication.instance.userConfig != null) {
            pdfState.bookmarks = BookCacheCleaner.getInstance().getBookmarks(downloadInfo.bookId, MyApplication.instance.userConfig.userId);
        } else {
            pdfState.bookmarks = new ArrayList();
        }

        pdfState.totalPageCount = vbc.pageCount;
        // The trial count is capped at the full count; for example with 120 pages and a trial of
        // 150 it becomes 120, while a trial of 10 stays 10.
        pdfState.trialPageCount = vbc.trialPageCount > vbc.pageCount ? vbc.pageCount : vbc.trialPageCount;
        if (pdfState.canReadAll) {
            pdfState.pageCount = pdfState.totalPageCount;
        } else {
            pdfState.pageCount = pdfState.trialPageCount;
        }

        // The saved last page is kept only if it lies inside the readable range; otherwise the
        // viewer starts on page 1 and that page is written back. For example, a preview with 10
        // trial pages and a saved page of 25 reopens on page 1.
        if (bookData.lastPage >= 1 && bookData.lastPage <= pdfState.pageCount) {
            pdfState.currentPage = bookData.lastPage;
        } else {
            pdfState.currentPage = 1;
            BookDataCache.getInstance().saveLastPage(this.bookId, 1);
        }

        pdfState.originalWidth = vbc.pageWidth;
        pdfState.originalHeight = vbc.pageHeight;
        pdfState.pageLayout = vbc.layoutType;
        pdfState.fileVersion = vbc.fileVersion;
        pdfState.displayMode = vbc.displayMode;
        pdfState.pageNotes = LessonDataManager.getInstance().getPdfNotes(downloadInfo.bookId);
        // Annotations come back as a pair in a SparseArray: index 0 holds the list and index 1 the
        // map.
        SparseArray<Object> annotation = LessonDataManager.getInstance().getPdfAnnotations(downloadInfo.bookId);
        pdfState.annotationList = (ArrayList) annotation.get(0);
        pdfState.annotationMap = (HashMap) annotation.get(1);
        pdfState.bookPath = FileUtil.getBookPath(pdfState.bookId);
        pdfState.isSpread = vbc.spreadType == 1;
        pdfState.thumbWidth = vbc.thumbWidth;
        pdfState.thumbHeight = vbc.thumbHeight;
        // Every PDF opens with scale limits 1 to 2 and with the menu, thumbnails and note mode
        // hidden.
        pdfState.minScale = 1;
        pdfState.maxScale = 2;
        pdfState.menuVisible = false;
        pdfState.thumbnailVisible = false;
        pdfState.noteMode = false;
        return pdfState;
    }

    private EpubViewerState buildEpubState(BookData bookData, BookSection bookSection, DownloadInfo downloadInfo) throws XmlPullParserException, IOException, CloneNotSupportedException, SQLException {
        EpubViewerState epubState = new EpubViewerState();
        ViewerBookConfig vbc = this.fillViewerConfig(epubState, bookData, bookSection, downloadInfo);
        if (MyApplication.instance.userConfig != null) {
            epubState.bookmarks = LessonDataManager.getInstance().getEpubBookmarks(downloadInfo.bookId, MyApplication.instance.userConfig.userId);
        } else {
            epubState.bookmarks = new ArrayList();
        }

        // The in-chapter progress stays 0 when nobody is logged in; otherwise the second element
        // of the stored read record is used as the fraction.
        float percent = 0.0F;
        if (MyApplication.instance.userConfig != null) {
            Object[] epubRecord = LessonDataManager.getInstance().getEpubReadRecord(downloadInfo.bookId, MyApplication.instance.userConfig.userId);
            percent = (float) epubRecord[1];
        }

        epubState.chapterIndex = bookData.lastPage;
        epubState.pageProgress = percent;
        // lastPage is used as a chapter index here; any value below 1 restarts at chapter 1 with
        // zero progress and saves 1 as the last page.
        if (epubState.chapterIndex < 1) {
            epubState.chapterIndex = 1;
            epubState.pageProgress = 0.0F;
            BookDataCache.getInstance().saveLastPage(this.bookId, 1);
        }

        epubState.trialPageCount = vbc.trialPageCount;
        epubState.fontSize = ViewerThemeConfig.getFontSize();
        epubState.lineSpacing = ViewerThemeConfig.getLineSpacing();
        epubState.backgroundColor = ViewerThemeConfig.getBackgroundColor();
        // Text is lighter grey only on the pure black background so it stays readable; every other
        // background uses the darker grey.
        if ("#000000".equals(epubState.backgroundColor)) {
            epubState.textColor = "#666666";
        } else {
            epubState.textColor = "#333333";
        }

        epubState.bookPath = FileUtil.getBookFile(vbc.bookKey, vbc.fileVersion).getAbsolutePath();
        // The epubBook directory under the app root is created before the cache path inside it is
        // built from the state's cacheName.
        StatisticsInit.createDirectory(FileUtil.getRootDir().getAbsolutePath(), "epubBook");
        epubState.cachePath = FileUtil.getRootDir().getAbsolutePath() + File.separator + "epubBook" + File.separator + epubState.cacheName;

        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (epubState.isLandscape) {
            epubState.screenWidth = width;
            epubState.screenHeight = height;
        } else {
            epubState.screenWidth = width;
            epubState.screenHeight = height;
        }

        epubState.borderTopBottom = (int) this.getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        epubState.borderLeftRight = (int) this.getResources().getDimension(R.dimen.epub_page_border_left_right);
        // prepare runs after the path, screen size and borders are set; the two fields after it
        // override what fillViewerConfig copied from the book config, so every EPUB opens right to
        // left with sharing off.
        epubState.prepare();
        epubState.isRightToLeft = true;
        epubState.canShare = false;
        return epubState;
    }

    class LoadActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the broadcasts registered in registerLoadReceiver; each case reads its own
            // extras, and an action with no case is ignored.
            String action = intent.getAction();
            int id;
            switch (action) {
                case "action_stop_load_open_book":
                    DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("KEY_DOWNLOAD_INFO");
                    // An open request without DownloadInfo cannot be acted on and ends the screen;
                    // with one, it becomes pendingDownloadInfo for the later open and stop
                    // actions.
                    boolean isBookDownloaded = intent.getBooleanExtra("KEY_BOOK_FINISH", false);
                    if (downloadInfo != null) {
                        ViewerLoadingActivity.this.pendingDownloadInfo = downloadInfo;
                        ViewerLoadingActivity.this.handleDownloadInfo(downloadInfo, isBookDownloaded);
                    } else {
                        ViewerLoadingActivity.this.cancelLoading();
                    }
                    break;
                case "download_pdf_loading_update_progress":
                    id = intent.getIntExtra("key_download_id", -1);
                    int progress = intent.getIntExtra("key_download_progress", 0);
                    // PDF progress comes on its own action and is applied only on a type-0 screen;
                    // updateProgress also checks the book id.
                    if (bookType == 0) {
                        ViewerLoadingActivity.this.updateProgress(id, progress);
                    }
                    break;
                case "action_stop_load_when_not_open_book":
                    id = intent.getIntExtra("KEY_BOOK_ID", -1);
                    ViewerLoadingActivity.this.stopLoadIfBookMatches(id);
                    break;
                case "download_update_progress":
                    id = intent.getIntExtra("key_download_id", -1);
                    int epubProgress = intent.getIntExtra("key_download_progress", 0);
                    if (bookType == 1) {
                        ViewerLoadingActivity.this.updateProgress(id, epubProgress);
                    }
                    break;
                case "action_stop_load_open_book_2":
                    // The second open action has no extras; it opens or cancels based on the
                    // DownloadInfo saved from the first one and is ignored if none arrived.
                    if (ViewerLoadingActivity.this.pendingDownloadInfo != null) {
                        ViewerLoadingActivity.this.openIfDownloaded(ViewerLoadingActivity.this.pendingDownloadInfo);
                    }
                    break;
                case "action_stop_load_not_open_book":
                    id = intent.getIntExtra("KEY_BOOK_ID", -1);
                    // A stop without a book id ends the screen whatever its book; with an id, only
                    // the screen for that book ends.
                    if (id == -1) {
                        ViewerLoadingActivity.this.cancelLoading();
                    } else if (ViewerLoadingActivity.this.bookId == id) {
                        ViewerLoadingActivity.this.cancelLoading();
                    }
            }

        }
    }

    /**
     * Builds the viewer state off the UI thread because it reads the database and parses book
     * files, then starts the matching viewer and closes this screen.
     */
    class OpenBookThread extends Thread {
        private DownloadInfo downloadInfo;

        public OpenBookThread(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void run() {
            try {
                BookData bookData = BookDataCache.getInstance().getBookData(ViewerLoadingActivity.this.bookId);
                BookSection bookSection = null;
                // For appType 4 the section is the first section of the first catalog returned for
                // 5; other app types pass a null section into the state builders.
                if (MyApplication.instance.appInfo.appType == 4) {
                    bookSection = BookDataCache.getInstance().getCatalogs(5).get(0).sections.get(0);
                }

                // Checked before the costly state building and again before starting the viewer,
                // so a screen destroyed in between launches nothing.
                if (ViewerLoadingActivity.this.destroyed) {
                    return;
                }

                PdfState pdfState = null;
                Intent intent = null;
                boolean isCourse = BookTypeUtil.isCourse(this.downloadInfo.bookType);
                if (this.downloadInfo.bookType == 0) {
                    pdfState = ViewerLoadingActivity.this.buildPdfState(bookData, bookSection, this.downloadInfo);
                    // A PDF with no readable pages is not opened; the loading screen is simply
                    // closed.
                    if (pdfState.pageCount == 0) {
                        ViewerLoadingActivity.this.cancelLoading();
                        return;
                    }

                    intent = new Intent(ViewerLoadingActivity.this, BookActivity.class);
                    intent.putExtra("KEY_PDF_STATE_DATA", pdfState);
                } else if (this.downloadInfo.bookType == 1) {
                    EpubViewerState epubState = ViewerLoadingActivity.this.buildEpubState(bookData, bookSection, this.downloadInfo);
                    intent = new Intent(ViewerLoadingActivity.this, EpubActivity.class);
                    intent.putExtra("KEY_EPUB_STATE_DATA", epubState);
                } else if (isCourse) {
                    CourseData dataFromDatabase = LessonDataManager.getInstance().getCourseData(this.downloadInfo.bookId);
                    // A course without lessons shows a message on the UI thread and closes;
                    // otherwise type 2 goes to the audio screen, 3 to the video screen and 4 to
                    // the multimedia screen, and only the last is given the lesson id from the
                    // launching intent.
                    if (dataFromDatabase.lessons != null && !dataFromDatabase.lessons.isEmpty()) {
                        MediaState mediaState = new MediaState();
                        this.fillCourseParams(bookData, dataFromDatabase, mediaState);
                        if (this.downloadInfo.bookType == 2) {
                            intent = new Intent(ViewerLoadingActivity.this, ContentAudioActivity.class);
                        } else if (this.downloadInfo.bookType == 3) {
                            intent = new Intent(ViewerLoadingActivity.this, ContentVideoActivity.class);
                        } else if (this.downloadInfo.bookType == 4) {
                            intent = new Intent(ViewerLoadingActivity.this, MultimediaActivity.class);
                            intent.putExtra("PLAY_LESSON_ID", ViewerLoadingActivity.this.lessonId);
                        }

                        CourseActivityLauncher.putCourseExtras(intent, bookData, dataFromDatabase, mediaState);
                    } else {
                        ViewerLoadingActivity.this.showMessageOnUi(R.string.sts_14021);
                        ViewerLoadingActivity.this.cancelLoading();
                        return;
                    }
                }

                if (ViewerLoadingActivity.this.destroyed) {
                    return;
                }

                // An open event is reported only for PDF books, using the page and open time
                // already resolved in the state.
                if (ViewerLoadingActivity.this.bookType == 0 && pdfState != null) {
                    StatisticsReporter.reportOpen(true, ViewerLoadingActivity.this.bookId, pdfState.book.companyId, pdfState.currentPage, pdfState.openTime, pdfState.isPreview);
                }

                ViewerLoadingActivity.this.onLoadFinished(this.downloadInfo.bookType, intent);
                this.downloadInfo.waitingOpen = false;
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }

            // Reached after a successful open, after a logged exception, or after a build that
            // stopped on the second destroyed check; since onLoadFinished set viewerStarted,
            // success only finishes the screen, while a failure also stops the download.
            ViewerLoadingActivity.this.cancelLoading();
        }

        /**
         * Applies the same access rules as fillViewerConfig to set fullAccess, then limits lessons
         * to the full or trial count.
         */
        private void fillCourseParams(BookData bookData, CourseData courseData, MediaState mediaState) {
            if (bookData.readMode == 2) {
                mediaState.fullAccess = false;
            } else if (bookData.payType == 3) {
                mediaState.fullAccess = true;
            } else if (bookData.payType == 2 && MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.memberType == 2) {
                mediaState.fullAccess = true;
            } else {
                mediaState.fullAccess = false;
            }

            if (mediaState.fullAccess) {
                mediaState.lessonLimit = courseData.lessonCount;
            } else {
                mediaState.lessonLimit = courseData.trialLessonCount;
            }

            // A current lesson outside 1 to the limit is reset to 1; for example lesson 7 with a
            // trial limit of 3 restarts at lesson 1. Unlike the book states, openTime here is
            // stored in milliseconds.
            if (courseData.currentLessonNo < 1 || courseData.currentLessonNo > mediaState.lessonLimit) {
                courseData.currentLessonNo = 1;
            }

            mediaState.openTime = System.currentTimeMillis();
            mediaState.openSource = this.downloadInfo.openSource;
        }
    }
}
