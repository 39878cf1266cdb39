/*
 * Refreshes the book table from the server in the background and hands one book's record to the
 * viewer that started the task. The task's first Integer argument is the book id. loadBook does
 * both the network work and the cache read, and it is static, so it can also be called directly
 * from a background thread.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;

/**
 * 从书籍服务器更新书籍信息，交给打开它的阅读界面的onBookDataLoaded
 */
public class VideoInfoLoadTask extends AsyncTask<Integer, Void, BookData> {
    private final BaseViewerActivity viewer;

    public VideoInfoLoadTask(BaseViewerActivity viewer) {
        this.viewer = viewer;
    }

    /** 刷新书籍表再读出这本书；离线时用本地的书籍信息 */
    public static BookData loadBook(int bookId) {
        // A failed request or save is only logged; the cached record is read either way, so the
        // viewer still gets the last saved data.
        try {
            BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return BookDataCache.getInstance().getBookData(bookId);
    }

    @Override
    protected BookData doInBackground(Integer... bookId) {
        return loadBook(bookId[0]);
    }

    @Override
    protected void onPostExecute(BookData book) {
        // Nothing is delivered when no book was found or the viewer is already finishing.
        if (book != null && !viewer.isFinishing())
            viewer.onBookDataLoaded(book);
    }
}
