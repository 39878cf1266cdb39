/*
 * Shared base for the reading screens: on creation it records device traits and registers one
 * local receiver that turns three viewer broadcasts into abstract hooks, and on a first creation
 * it starts the subclass's book load. Work that must outlive rotation sits in a retained
 * TaskHolder fragment reached through getTaskHolder, and prepareExit removes that holder and
 * cancels the video info task. LoadTask fetches the book in the background and passes it to
 * onBookDataLoaded unless the screen is finishing.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.helper.course.AccessUtils;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.video.VideoInfoLoadTask;

/**
 * 五个阅读界面（PDF、EPUB、音频、视频、多媒体）的基类
 */
public abstract class BaseViewerActivity extends BaseActivity {
    /** 书籍更新（如购买后），extra KEY_BOOK_ID */
    public static final String ACTION_BOOK_UPDATED = "com.bravano.vvportal.viewer.book.updated";
    /** 登录用户变化 */
    public static final String ACTION_USER_CHANGED = "com.bravano.vvportal.viewer.user.changed";
    /** 书籍状态变化，刷新工具栏 */
    public static final String ACTION_BOOK_STATUS = "com.bravano.vvportal.viewer.book.status";

    protected FragmentManager fragmentManager;
    protected boolean isTablet;
    /** 设备自然方向（0度）是横屏 */
    protected boolean naturalLandscape;
    /** 系统允许随传感器转到竖屏 */
    protected boolean portraitAllowed;
    /** 本界面打开的书，LoadTask 读取 */
    protected int bookId = -1;
    protected AsyncTask videoInfoTask;

    private BroadcastReceiver viewerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        Configuration config = getResources().getConfiguration();
        // A smallest width of 600dp or more counts as a tablet in either orientation.
        isTablet = config.smallestScreenWidthDp >= 600;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // The current orientation, flipped when the display is rotated 90 or 270 degrees, gives
        // the natural one: landscape shown at rotation 90 means a naturally portrait device, so
        // the result is false.
        naturalLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) != rotated;

        viewerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_BOOK_UPDATED.equals(action)) {
                    // -1 is passed when the broadcast has no KEY_BOOK_ID.
                    onBookUpdated(intent.getIntExtra("KEY_BOOK_ID", -1));
                } else if (ACTION_USER_CHANGED.equals(action)) {
                    resetReadingState();
                } else if (ACTION_BOOK_STATUS.equals(action)) {
                    refreshToolBar();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_BOOK_UPDATED);
        filter.addAction(ACTION_USER_CHANGED);
        filter.addAction(ACTION_BOOK_STATUS);
        ReceiverUtil.registerReceiver(viewerReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 重建时任务还在 TaskHolder 里，不再重复加载
        if (savedInstanceState == null) {
            loadBookInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume because auto-rotate may have been switched while away; a
        // missing setting counts as off.
        portraitAllowed = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    @Override
    protected void onDestroy() {
        ReceiverUtil.unregisterReceiver(viewerReceiver);
        super.onDestroy();
    }

    /** 开始加载书籍信息，结果交给 onBookDataLoaded */
    protected abstract void loadBookInfo();

    /** 某本书（或系列）更新了 */
    protected abstract void onBookUpdated(int bookId);

    /** 用户变化后重置阅读限制等状态 */
    protected abstract void resetReadingState();

    protected abstract void refreshToolBar();

    public abstract void onBookDataLoaded(BookData bookData);

    /** 跨重建保留的任务 */
    public TaskHolder getTaskHolder() {
        // Found by tag, so a retained holder from before a configuration change is reused instead
        // of replaced.
        TaskHolder holder = (TaskHolder) fragmentManager.findFragmentByTag(TaskHolder.TAG);
        if (holder == null) {
            holder = new TaskHolder();
            // commitAllowingStateLoss still works after state has been saved, where commit would
            // throw.
            fragmentManager.beginTransaction().add(holder, TaskHolder.TAG).commitAllowingStateLoss();
            // 界面关闭后才完成的任务拿到的是不再保存的新holder
            if (!isDestroyed())
                fragmentManager.executePendingTransactions();
        }
        return holder;
    }

    /** 用浏览器打开外部链接 */
    public void loadUrl(String url) {
        try {
            // When no app can open the link, the error is only logged and nothing is shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppLogger.logException(e);
        }
    }

    /** 课时号lessonNo（从1开始）超出可播放的课时数且不能读全书时，课时被锁 */
    public boolean checkLessonLocked(BookData book, int lessonNo, int lessonLimit) {
        // With lessonLimit 3, lesson 4 is locked unless the book has full access, and lessons 1 to
        // 3 never are.
        return lessonNo > lessonLimit && !AccessUtils.hasFullAccess(book);
    }

    /** 在浏览器打开书籍服务器上本书的详情页，finish时关闭阅读界面 */
    public void openBookDetail(int bookId, int from, int companyId, String companyIdentifier, String identifier,
                               String name, String cover, String author, boolean finish) {
        // The detail page address carries bookId and from as query parameters; with finish set,
        // this screen closes after the view intent is sent.
        loadUrl(NetworkUtil.serverUrl("pages/book.html?id=" + bookId + "&from=" + from));
        if (finish)
            finish();
    }

    /** 购买页（详情页的购买部分） */
    public void openPurchase(boolean finish) {
        loadUrl(NetworkUtil.serverUrl("pages/book.html#buy"));
        if (finish)
            finish();
    }

    /** 书籍信息更新后刷新课程列表，列表自己刷新的界面不用覆盖 */
    protected void refreshPlaylist() {
    }

    /** 离开阅读界面前（退出或转到别的界面）：停止加载，丢掉保留的任务 */
    protected void prepareExit() {
        if (videoInfoTask != null) {
            // cancel(true) interrupts the background thread if it is running, and clearing the
            // field makes a second prepareExit skip this step.
            videoInfoTask.cancel(true);
            videoInfoTask = null;
        }
        TaskHolder holder = (TaskHolder) fragmentManager.findFragmentByTag(TaskHolder.TAG);
        if (holder != null) {
            // After the removal, a later getTaskHolder in this activity creates a new, empty
            // holder.
            fragmentManager.beginTransaction().remove(holder).commitAllowingStateLoss();
        }
    }

    /** 从书籍服务器刷新书籍表，再读出本书 */
    public class LoadTask extends AsyncTask<Void, Void, BookData> {
        @Override
        protected BookData doInBackground(Void... params) {
            // Reads the activity's bookId when the task runs, so it must be set before execute.
            return VideoInfoLoadTask.loadBook(bookId);
        }

        @Override
        protected void onPostExecute(BookData bookData) {
            // A null result or a finishing screen drops the result without a callback.
            if (bookData != null && !isFinishing()) {
                onBookDataLoaded(bookData);
            }
        }
    }
}
