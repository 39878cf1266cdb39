/*
 * Keeps one shared instance that manages per-book local data: PDF bookmarks, EPUB bookmarks and
 * progress in SQLite tables reached through DbHelper, search highlights drawn onto page bitmaps,
 * and cache directories emptied recursively. loadBook runs on the app thread pool, fetches
 * book.json for a book known to BookDataCache, stores it, asks DownloadManager for the listed
 * files, and then broadcasts whether the book can be opened. isBookReady repeats the file check
 * using the stored JSON, so after a failed fetch a book whose files already exist locally still
 * opens. getFileNames and getTargets turn the JSON's file list into the local files that both
 * paths check.
 */
package com.bravano.vvportal.helper.course;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.DbHelper;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.ViewerBookConfig;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;
import com.bravano.vvportal.viewer.epub.entity.PagePosition;
import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 书签、搜索标记和缓存目录的清理
 */
public class BookCacheCleaner {
    /**
     * Created eagerly; the static clearCache(int) also works through it.
     */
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

    /**
     * Deletes every pdf_bookmark row that matches book, user and page, so duplicates of one page
     * all go; no match deletes nothing.
     */
    public void removeBookmark(int page, int bookId, int userId) {
        DbHelper.getInstance().getWritableDatabase().delete("pdf_bookmark", "book_id = ? AND user_id = ? AND page = ?",
                new String[]{String.valueOf(bookId), String.valueOf(userId), String.valueOf(page)});
    }

    /** 用户在本书的书签页，按页码排序 */
    public List<Integer> getBookmarks(int bookId, int userId) {
        List<Integer> pages = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails; ordering by the page column
        // gives ascending pages, and an empty list means no bookmarks.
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
        // Scale factors map page coordinates to bitmap pixels, e.g. a 600-wide page on a
        // 1200-pixel bitmap gives sx 2, so a box from left 10 to right 50 is drawn from 20 to 100.
        float sx = bitmap.getWidth() / pageRect.width();
        float sy = bitmap.getHeight() / pageRect.height();
        Paint paint = new Paint();
        for (Integer index : results.keySet()) {
            RectF r = results.get(index);
            // Both colours are translucent (alpha 120 and 90) so the page stays visible; indexes
            // found in focusList get the stronger orange, all others the paler yellow.
            paint.setColor(focusList != null && focusList.contains(index) ? Color.argb(120, 255, 120, 0) : Color.argb(90, 255, 230, 0));
            canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, paint);
        }
        // The bitmap passed in is drawn on in place and returned.
        return bitmap;
    }

    /** 删除缓存目录下的文件和子目录 */
    public void clearCache(String cacheDir) {
        // listFiles returns null when the path is not a readable directory, so a missing cache dir
        // is a no-op.
        File[] files = new File(cacheDir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are emptied first because File.delete removes only empty
                // directories; the top-level cacheDir itself is emptied but kept.
                if (file.isDirectory()) clearCache(file.getPath());
                file.delete();
            }
        }
    }

    /**
     * 打开书籍前的加载：从书籍服务器取书籍配置存入数据库，下载PDF页面或EPUB文件（课程的课时在播放时下载），
     * 然后通知加载界面：可以打开时发 action_stop_load_open_book，否则发 action_stop_load_not_open_book。
     * 离线或下载失败时，本地已有的完整书籍照样打开。
     */
    public void loadBook(final int bookId, final int bookType) {
        // All network, database and file work runs off the calling thread; the outcome reaches the
        // caller only as a broadcast.
        MyApplication.instance.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // An unknown book skips the download and goes straight to the not-open broadcast.
                BookData book = BookDataCache.getInstance().getBookData(bookId);
                if (book != null) {
                    try {
                        // Blocking fetch; the JSON is saved before parsing, so isBookReady below
                        // reads this new copy, and any IOException, such as no network or a
                        // non-2xx reply, jumps to the catch.
                        String json = NetworkUtil.request("files/" + book.source + "book.json", null);
                        BookDataCache.getInstance().saveBookJson(bookId, json);
                        String[] names = getFileNames(book, new JSONObject(json));
                        // The progress action depends on type: 0 gets the PDF loading action, 1
                        // the other one, and course types pass null.
                        DownloadManager.getInstance().downloadBookFiles(bookId, names, getTargets(bookId, bookType, names),
                                bookType == 0 ? "download_pdf_loading_update_progress" : bookType == 1 ? "download_update_progress" : null);
                    } catch (IOException | JSONException | SQLException e) {
                        // 离线或中止：下面按本地文件判断
                    }
                }
                // Opening needs both a known book and every target file present; KEY_BOOK_FINISH
                // is always true on this path.
                if (book != null && isBookReady(bookId, bookType)) {
                    DownloadInfo info = new DownloadInfo();
                    info.bookId = bookId;
                    info.bookType = bookType;
                    info.bookCode = book.identifier;
                    ReceiverUtil.sendBroadcast(new Intent("action_stop_load_open_book")
                            .putExtra("KEY_DOWNLOAD_INFO", info).putExtra("KEY_BOOK_FINISH", true));
                } else {
                    // The not-open broadcast carries only the book id, both for an unknown book
                    // and for incomplete files.
                    ReceiverUtil.sendBroadcast(new Intent("action_stop_load_not_open_book").putExtra("KEY_BOOK_ID", bookId));
                }
            }
        });
    }

    /** 书籍的配置已在数据库中，且它的文件都已在本地 */
    public boolean isBookReady(int bookId, int bookType) {
        BookData book = BookDataCache.getInstance().getBookData(bookId);
        // With no stored book.json there is no file list to check, so the book counts as not
        // ready.
        if (book == null || book.json == null)
            return false;
        try {
            // A JSON without a files array gives zero names and zero targets, so the loop finds
            // nothing missing and true is returned.
            String[] names = getFileNames(book, new JSONObject(book.json));
            for (File file : getTargets(bookId, bookType, names)) {
                if (!file.exists())
                    return false;
            }
            return true;
        } catch (JSONException | SQLException e) {
            return false;
        }
    }

    private static String[] getFileNames(BookData book, JSONObject json) throws JSONException {
        JSONArray files = json.optJSONArray("files");
        // optJSONArray returns null for a missing or non-array files entry, which becomes an empty
        // name list instead of an exception.
        String[] names = new String[files == null ? 0 : files.length()];
        for (int i = 0; i < names.length; i++)
            names[i] = book.source + files.getString(i);
        return names;
    }

    /** PDF的文件在书籍目录下，EPUB只有一个书籍文件 */
    private static File[] getTargets(int bookId, int bookType, String[] names) throws SQLException {
        File[] targets = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // For bookType 1 every name maps to the same book file, found from the stored viewer
            // config's bookKey and fileVersion.
            if (bookType == 1) {
                ViewerBookConfig config = LessonDataManager.getInstance().getBookConfig(bookId);
                targets[i] = FileUtil.getBookFile(config.bookKey, config.fileVersion);
            } else {
                // Other types place each prefixed name under the book id through
                // FileUtil.getLessonFile.
                targets[i] = FileUtil.getLessonFile(bookId, names[i]);
            }
        }
        return targets;
    }

    /** 书籍的缓存目录（如未下载完的字幕） */
    public static File getCacheDir(int bookId) {
        // mkdirs creates books/<bookId> under the app cache dir on each call, e.g. books/57 for
        // book 57, and does nothing when it already exists.
        File dir = new File(MyApplication.instance.getCacheDir(), "books/" + bookId);
        dir.mkdirs();
        return dir;
    }

    /** 退出书籍时删除它的缓存文件 */
    public static void clearCache(int bookId) {
        // Empties the book's directory but keeps the directory itself, because the instance
        // clearCache deletes only children of the path it is given.
        instance.clearCache(getCacheDir(bookId).getPath());
    }

    /** EPUB阅读进度：章节记为书的上次阅读页，章内进度记在 epub_record */
    public void saveProgress(int bookId, int userId, int chapter, float progress, long time) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("user_id", userId);
        values.put("chapter", chapter);
        values.put("progress", progress);
        values.put("time", time);
        // replace is SQLite INSERT OR REPLACE: a row that clashes on a unique constraint is
        // deleted and the new one inserted.
        DbHelper.getInstance().getWritableDatabase().replace("epub_record", null, values);
        // The chapter number is stored as the book's last page, so code reading the last page gets
        // the chapter for EPUB.
        BookDataCache.getInstance().saveLastPage(bookId, chapter);
    }

    /** 保存bookmarks中第index个书签，摘要取自所在页位pageIndex的正文 */
    public void saveBookmark(List<Bookmark> bookmarks, int index, int pageIndex, EpubPaginator paginator, int bookId, int userId) {
        Bookmark bookmark = bookmarks.get(index);
        // Builds a one-line excerpt: U+FFFC object replacement characters become spaces, runs of
        // whitespace collapse to one space and the ends are trimmed.
        String text = paginator.pageText(pageIndex).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
        // Excerpts longer than 40 chars are cut to their first 40; the Bookmark in the list is
        // updated as well, so callers see the same text that is stored.
        bookmark.text = text.length() > 40 ? text.substring(0, 40) : text;
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("user_id", userId);
        values.put("chapter", bookmark.chapter);
        values.put("position", bookmark.position);
        values.put("text", bookmark.text);
        values.put("time", bookmark.time);
        // Chapter, position and time are stored as the caller set them; only text is filled in
        // here.
        DbHelper.getInstance().getWritableDatabase().insert("epub_bookmark", null, values);
    }

    /** 删除落在该页内的书签 */
    public void removeBookmark(PagePosition page, int bookId, int userId) {
        // page is 1-based and maps to a slice of a 0..100000 position range in the chapter, e.g.
        // page 3 of 10 gives min 20000 and max 30000; the half-open test position >= min AND
        // position < max puts a boundary bookmark on one page only.
        int min = (int) ((float) (page.page - 1) / page.pageCount * 100000.0F);
        int max = (int) ((float) page.page / page.pageCount * 100000.0F);
        DbHelper.getInstance().getWritableDatabase().delete("epub_bookmark",
 "book_id = ? AND user_id = ? AND chapter = ? AND position >= ? AND position < ?",
                new String[]{String.valueOf(bookId), String.valueOf(userId), String.valueOf(page.chapter), String.valueOf(min), String.valueOf(max)});
    }
}
