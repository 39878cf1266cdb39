/*
 * Serves course data, viewer configuration, notes, annotations and EPUB progress from the shared
 * database. Every lookup reads and parses the book's stored JSON again through getBookJson, so
 * nothing is cached and a changed row shows up on the next call. Status and position writes go
 * through save, which updates an existing lesson row or inserts a new one. DownloadManager uses
 * getMediaFile and setFileStatus to run lesson downloads.
 */
package com.bravano.vvportal.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.pdf.data.model.ViewerBookConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 课程数据：课时列表取自书籍表保存的书籍信息，下载状态和播放位置存在lesson表，
 * 当前课时存在书籍表的last_page
 */
public class LessonDataManager {
    /**
     * Created eagerly; the class has no fields of its own, so all of its state lives in the
     * database.
     */
    private static final LessonDataManager instance = new LessonDataManager();

    public static LessonDataManager getInstance() {
        return instance;
    }

    private JSONObject getBookJson(int bookId) throws JSONException {
        try (Cursor c = db().query("book", new String[]{"json"}, "id = ?", args(bookId), null, null, null)) {
            // A missing row or a NULL json column gives an empty object, so callers get the opt
            // defaults instead of an exception; only malformed text throws JSONException.
            return c.moveToFirst() && c.getString(0) != null ? new JSONObject(c.getString(0)) : new JSONObject();
        }
    }

    /** 书籍bookId的课程，书籍信息中没有课时时lessons为空 */
    public CourseData getCourseData(int bookId) throws JSONException {
        JSONObject json = getBookJson(bookId);
        CourseData course = new CourseData();
        course.id = bookId;
        course.name = json.optString("name");
        course.author = json.optString("author");
        course.cover = json.optString("cover");
        course.companyId = json.optInt("companyId");
        course.lessons = new ArrayList<>();
        JSONArray lessons = json.optJSONArray("lessons");
        for (int i = 0; lessons != null && i < lessons.length(); i++) {
            JSONObject lessonJson = lessons.getJSONObject(i);
            LessonData lesson = new LessonData();
            // id and no are read with getInt, so a lesson entry that lacks either one throws
            // JSONException and the whole course fails to load.
            lesson.id = lessonJson.getInt("id");
            lesson.courseId = bookId;
            lesson.lessonNo = lessonJson.getInt("no");
            lesson.title = lessonJson.optString("name");
            lesson.type = lessonJson.optInt("type");
            lesson.duration = lessonJson.optInt("duration");
            lesson.fileName = lessonJson.optString("media");
            lesson.subtitleFileName = lessonJson.optString("subtitle");
            // Any non-empty subtitle path gives subtitle type 1; an empty or absent one gives 0.
            lesson.subtitleType = lesson.subtitleFileName.isEmpty() ? 0 : 1;
            // One query per lesson. When no lesson row exists, the status and position fields keep
            // the values LessonData was created with.
            try (Cursor c = db().query("lesson", new String[]{"status", "position"}, "book_id = ? AND lesson_no = ?",
                    args(bookId, lesson.lessonNo), null, null, null)) {
                if (c.moveToFirst()) {
                    lesson.downloadStatus = c.getInt(0);
                    lesson.lastPosition = c.getInt(1);
                    // Only a finished download (status 3) shows 100. Every other status shows 0,
                    // because partial progress is not stored in the table.
                    lesson.downloadProgress = lesson.downloadStatus == 3 ? 100 : 0;
                }
            }
            course.lessons.add(lesson);
        }
        course.lessonCount = course.lessons.size();
        // Without trialLessonCount every lesson counts as a trial lesson: a course of 5 lessons
        // gets 5.
        course.trialLessonCount = json.optInt("trialLessonCount", course.lessonCount);
        // If the book row is missing, currentLessonNo keeps its initial value.
        try (Cursor c = db().query("book", new String[]{"last_page"}, "id = ?", args(bookId), null, null, null)) {
            if (c.moveToFirst())
                course.currentLessonNo = c.getInt(0);
        }
        return course;
    }

    /** 课时号（书页媒体为媒体id，见书的pages.json）为no的媒体文件在书籍服务器上的路径，没有时返回null */
    public String getMediaFile(int bookId, int no) throws JSONException, IOException {
        JSONObject json = getBookJson(bookId);
        JSONArray lessons = json.optJSONArray("lessons");
        // Course lessons are matched first, by their no field. A match returns the media path
        // exactly as stored, without the book's source prefix.
        for (int i = 0; lessons != null && i < lessons.length(); i++) {
            if (lessons.getJSONObject(i).optInt("no") == no)
                return lessons.getJSONObject(i).optString("media");
        }
        // Otherwise the number is treated as a media id from the book's pages.json. A missing
        // pages.json counts as having no pages, so the method falls through to null.
        File pages = FileUtil.getLessonFile(bookId, "pages.json");
        JSONArray list = pages.exists() ? new JSONArray(new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONArray links = list.getJSONObject(i).optJSONArray("links");
            for (int j = 0; links != null && j < links.length(); j++) {
                if (links.getJSONObject(j).optInt("id") == no)
                    return json.optString("source") + links.getJSONObject(j).optString("file");
            }
        }
        return null;
    }

    /** 书籍的阅读配置，取自数据库中的书籍配置（book.json）；没有或读不出时抛出SQLException */
    public ViewerBookConfig getBookConfig(int bookId) throws SQLException {
        try {
            JSONObject json = getBookJson(bookId);
            // The id key is the sign that the book's JSON was really stored; the empty object that
            // getBookJson returns for a missing row fails this check.
            if (!json.has("id"))
                throw new SQLException("no config for book " + bookId);
            ViewerBookConfig config = new ViewerBookConfig();
            // Defaults when a key is absent: directionType 1, fileVersion 1, trialPageCount equal
            // to pageCount, and 0 for the rest.
            config.directionType = json.optInt("directionType", 1);
            config.shareType = json.optInt("shareType");
            config.pageCount = json.optInt("pageCount");
            config.trialPageCount = json.optInt("trialPageCount", config.pageCount);
            config.pageWidth = json.optInt("pageWidth");
            config.pageHeight = json.optInt("pageHeight");
            config.layoutType = json.optInt("layoutType");
            config.fileVersion = json.optInt("fileVersion", 1);
            config.displayMode = json.optInt("displayMode");
            config.spreadType = json.optInt("spreadType");
            // Thumbnails are a fifth of the page size with integer division; for example,
            // 1000x1402 pages give 200x280 thumbnails.
            config.thumbWidth = config.pageWidth / 5;
            config.thumbHeight = config.pageHeight / 5;
            // Without a stored bookKey, the key is book followed by the id, such as book42.
            config.bookKey = json.optString("bookKey", "book" + bookId);
            return config;
        } catch (JSONException e) {
            // The parse error is kept as the cause, so every failure reaches the caller as
            // java.sql.SQLException.
            throw new SQLException("bad config for book " + bookId, e);
        }
    }

    /** 书籍的笔记（每页的文字） */
    public List<String> getPdfNotes(int bookId) {
        List<String> notes = new ArrayList<>();
        // Ordered by page, so the list follows page order. A page without a note adds nothing, so
        // a list index is not a page number.
        try (Cursor c = db().query("pdf_note", new String[]{"text"}, "book_id = ?", args(bookId), null, null, "page")) {
            while (c.moveToNext())
                notes.add(c.getString(0));
        }
        return notes;
    }

    /** 书籍的批注：下标0为全部批注的列表，下标1为页码到该页批注列表的表 */
    public SparseArray<Object> getPdfAnnotations(int bookId) {
        // Both views are filled in one pass: the list is in page order, and each map entry holds
        // that page's annotations in cursor order.
        ArrayList<String> list = new ArrayList<>();
        HashMap<Integer, ArrayList<String>> map = new HashMap<>();
        try (Cursor c = db().query("pdf_annotation", new String[]{"page", "data"}, "book_id = ?", args(bookId), null, null, "page")) {
            while (c.moveToNext()) {
                list.add(c.getString(1));
                if (!map.containsKey(c.getInt(0)))
                    map.put(c.getInt(0), new ArrayList<String>());
                map.get(c.getInt(0)).add(c.getString(1));
            }
        }
        // Callers must know the keys and cast: 0 holds an ArrayList<String>, and 1 holds a
        // HashMap<Integer, ArrayList<String>>.
        SparseArray<Object> result = new SparseArray<>();
        result.put(0, list);
        result.put(1, map);
        return result;
    }

    /** 0 未下载, 1 下载中, 2 已停止, 3 完成, 4 等待, 5 出错 */
    public int getFileStatus(int bookId, int no) {
        try (Cursor c = db().query("lesson", new String[]{"status"}, "book_id = ? AND lesson_no = ?", args(bookId, no), null, null, null)) {
            // No row means the lesson was never touched, which is reported as 0, not downloaded.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void setFileStatus(int bookId, int no, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        save(bookId, no, values);
    }

    /** 保存课时的播放位置，并把它记为课程的当前课时 */
    public void savePosition(int bookId, int lessonNo, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        save(bookId, lessonNo, values);
        BookDataCache.getInstance().saveLastPage(bookId, lessonNo);
    }

    private void save(int bookId, int no, ContentValues values) {
        SQLiteDatabase db = db();
        // Update first, and insert only when no row matched. The key columns are added only for
        // the insert, and the other column keeps its table default, so setting the status on a new
        // row leaves position at 0, and the other way round.
        if (db.update("lesson", values, "book_id = ? AND lesson_no = ?", args(bookId, no)) == 0) {
            values.put("book_id", bookId);
            values.put("lesson_no", no);
            db.insert("lesson", null, values);
        }
    }

    private static SQLiteDatabase db() {
        // Called for every operation; SQLiteOpenHelper keeps the database it has opened, so the
        // file is not reopened each time.
        return DbHelper.getInstance().getWritableDatabase();
    }

    private static String[] args(int... values) {
        // Turns the ints into the String selection arguments that query expects, in the same order
        // as the ? placeholders.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    /** EPUB阅读记录 {章节 Integer, 章内进度 Float, 时间 Long}，没有时为 {1, 0, 0} */
    public Object[] getEpubReadRecord(int bookId, int userId) {
        // Uses the readable database and raw SQL. epub_record holds at most one row per book and
        // user because of its primary key.
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT chapter, progress, time FROM epub_record WHERE book_id = ? AND user_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(userId)})) {
            if (c.moveToFirst())
                return new Object[]{c.getInt(0), c.getFloat(1), c.getLong(2)};
        }
        return new Object[]{1, 0.0F, 0L};
    }

    public ArrayList<Bookmark> getEpubBookmarks(int bookId, int userId) {
        ArrayList<Bookmark> list = new ArrayList<>();
        // Bookmarks come back oldest first, ordered by their stored time.
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT chapter, position, text, time FROM epub_bookmark WHERE book_id = ? AND user_id = ? ORDER BY time",
                new String[]{String.valueOf(bookId), String.valueOf(userId)})) {
            while (c.moveToNext())
                list.add(new Bookmark(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3)));
        }
        return list;
    }
}
