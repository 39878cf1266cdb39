/*
 * Opens one shared SQLite database for the whole app and creates its full schema on first use.
 * getInstance builds the helper lazily with the application context. Every reader in the data
 * layer goes through this helper, so all of them share one open database. onCreate runs only when
 * the database file does not exist yet.
 */
package com.bravano.vvportal.data.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;

/**
 * 本地数据库 vvportal_2_2.db
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Only set inside the synchronized getInstance, so two threads calling it at the same time
     * cannot create two helpers.
     */
    private static DbHelper instance;

    private DbHelper() {
        super(MyApplication.instance, "vvportal_2_2.db", null, 1);
    }

    public static synchronized DbHelper getInstance() {
        if (instance == null)
            instance = new DbHelper();
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_page defaults to 1, the same first page or lesson that BookData and
        // LessonDataManager assume when nothing has been saved.
        db.execSQL("CREATE TABLE book (id INTEGER PRIMARY KEY, type INTEGER, name TEXT, author TEXT, cover TEXT, source TEXT, json TEXT, last_page INTEGER DEFAULT 1)");
        // 课时（或书页上的媒体）的下载状态和播放位置
        db.execSQL("CREATE TABLE lesson (book_id INTEGER, lesson_no INTEGER, status INTEGER DEFAULT 0, position INTEGER DEFAULT 0, PRIMARY KEY (book_id, lesson_no))");
        // 书籍目录及其栏目，每个栏目一行
        db.execSQL("CREATE TABLE catalog (id INTEGER, type INTEGER, name TEXT, section_id INTEGER, section_name TEXT)");
        db.execSQL("CREATE TABLE pdf_note (book_id INTEGER, page INTEGER, text TEXT)");
        db.execSQL("CREATE TABLE pdf_annotation (book_id INTEGER, page INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE pdf_bookmark (book_id INTEGER, user_id INTEGER, page INTEGER)");
        db.execSQL("CREATE TABLE epub_record (book_id INTEGER, user_id INTEGER, chapter INTEGER, progress REAL, time INTEGER, PRIMARY KEY (book_id, user_id))");
        // 书籍服务器上的服务与新闻条目（/services 返回的原样json）
        db.execSQL("CREATE TABLE service (id INTEGER PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE epub_bookmark (book_id INTEGER, user_id INTEGER, chapter INTEGER, position INTEGER, text TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
