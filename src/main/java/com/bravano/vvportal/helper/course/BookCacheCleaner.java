package com.bravano.vvportal.helper.course;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.data.dao.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 书签、搜索标记和缓存目录的清理
 */
public class BookCacheCleaner {
    private static final BookCacheCleaner instance = new BookCacheCleaner();

    public static BookCacheCleaner getInstance() {
        return instance;
    }

    public void addBookmark(int page, int bookId, int userId) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("user_id", userId);
        values.put("page", page);
        DbHelper.getInstance().getWritableDatabase().insert("pdf_bookmark", null, values);
    }

    public void removeBookmark(int page, int bookId, int userId) {
        DbHelper.getInstance().getWritableDatabase().delete("pdf_bookmark", "book_id = ? AND user_id = ? AND page = ?",
                new String[]{String.valueOf(bookId), String.valueOf(userId), String.valueOf(page)});
    }

    /** 用户在本书的书签页，按页码排序 */
    public List<Integer> getBookmarks(int bookId, int userId) {
        List<Integer> pages = new ArrayList<>();
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().query("pdf_bookmark", new String[]{"page"},
                "book_id = ? AND user_id = ?", new String[]{String.valueOf(bookId), String.valueOf(userId)},
                null, null, "page")) {
            while (c.moveToNext()) {
                pages.add(c.getInt(0));
            }
        }
        return pages;
    }

    /**
     * 在bitmap上画出一页的搜索结果。pageRect是页面原始大小，结果框按它缩放到bitmap；
     * focusList里的结果（当前选中的）用另一种颜色。
     */
    public Bitmap drawSearchResults(Bitmap bitmap, RectF pageRect, HashMap<Integer, RectF> results, ArrayList focusList) {
        Canvas canvas = new Canvas(bitmap);
        float sx = bitmap.getWidth() / pageRect.width();
        float sy = bitmap.getHeight() / pageRect.height();
        Paint paint = new Paint();
        for (Integer index : results.keySet()) {
            RectF r = results.get(index);
            paint.setColor(focusList != null && focusList.contains(index) ? Color.argb(120, 255, 120, 0) : Color.argb(90, 255, 230, 0));
            canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, paint);
        }
        return bitmap;
    }

    /** 删除缓存目录下的文件 */
    public void clearCache(String cacheDir) {
        File[] files = new File(cacheDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        }
    }

    /** 书籍的缓存目录（如未下载完的字幕） */
    public static File getCacheDir(int bookId) {
        File dir = new File(MyApplication.instance.getCacheDir(), "books/" + bookId);
        dir.mkdirs();
        return dir;
    }

    /** 退出书籍时删除它的缓存文件 */
    public static void clearCache(int bookId) {
        instance.clearCache(getCacheDir(bookId).getPath());
    }
}
