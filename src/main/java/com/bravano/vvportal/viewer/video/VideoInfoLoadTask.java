package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;

/**
 * 从书籍服务器更新书籍信息（离线时用本地保存的），交给打开它的界面
 */
public class VideoInfoLoadTask extends AsyncTask<Integer, Void, BookData> {

    public interface BookInfoListener {
        void onBookDataLoaded(BookData book);
    }

    private final BookInfoListener viewer;

    public VideoInfoLoadTask(BookInfoListener viewer) {
        this.viewer = viewer;
    }

    @Override
    protected BookData doInBackground(Integer... bookId) {
        try {
            BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return BookDataCache.getInstance().getBookData(bookId[0]);
    }

    @Override
    protected void onPostExecute(BookData book) {
        if (book != null)
            viewer.onBookDataLoaded(book);
    }
}
