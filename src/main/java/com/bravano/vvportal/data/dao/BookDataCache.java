/*
 * Singleton over the local SQLite tables book, service and catalog, opened through DbHelper.
 * saveBooks and saveServices store server lists, keeping chosen columns and the raw JSON of each
 * entry; readers turn rows back into BookData, JSONObject lists or catalogs with their sections,
 * ordered by id. Nothing is deleted here, so entries dropped from a server list stay in the
 * tables.
 */
package com.bravano.vvportal.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.entity.BookCatalog;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.entity.BookSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍表的读写
 */
public class BookDataCache {
    private static final BookDataCache instance = new BookDataCache();

    public static BookDataCache getInstance() {
        return instance;
    }

    /** 保存书籍服务器 /books 返回的书籍列表 */
    public void saveBooks(String booksJson) throws JSONException {
        JSONArray books = new JSONArray(booksJson);
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // One transaction covers the whole list: if any entry lacks an integer id or type, getInt
        // throws before setTransactionSuccessful and endTransaction rolls every row back.
        db.beginTransaction();
        try {
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", book.getInt("id"));
                values.put("type", book.getInt("type"));
                values.put("name", book.optString("name"));
                values.put("author", book.optString("author"));
                values.put("cover", book.optString("cover"));
                values.put("source", book.optString("source"));
                values.put("json", book.toString());
                // Update first, then insert: an existing row with this id is overwritten column by
                // column, keeping its last_page because that column is not in the values; a new
                // row is inserted only when no row matched.
                if (db.update("book", values, "id = ?", new String[]{String.valueOf(book.getInt("id"))}) == 0)
                    db.insert("book", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 保存书籍服务器 /services 返回的服务与新闻列表 */
    public void saveServices(String servicesJson) throws JSONException {
        JSONArray services = new JSONArray(servicesJson);
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // No transaction here, so each entry is written on its own; CONFLICT_REPLACE replaces a
        // row that conflicts on a uniqueness constraint of the table, and a JSONException partway
        // through leaves the earlier entries saved.
        for (int i = 0; i < services.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("id", services.getJSONObject(i).getInt("id"));
            values.put("json", services.getJSONObject(i).toString());
            db.insertWithOnConflict("service", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public List<JSONObject> getServices() {
        List<JSONObject> services = new ArrayList<>();
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().query("service", new String[]{"json"}, null, null, null, null, "id")) {
            while (c.moveToNext())
                services.add(new JSONObject(c.getString(0)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return services;
    }

    public List<BookData> getBooks() {
        return query(null, null);
    }

    public BookData getBookData(int bookId) {
        List<BookData> books = query("id = ?", new String[]{String.valueOf(bookId)});
        // null when no book has this id.
        return books.isEmpty() ? null : books.get(0);
    }

    /** 保存书籍的配置（书籍服务器上的 book.json） */
    public void saveBookJson(int bookId, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        // Only the json column changes, and the next read derives chargeType, payType and the
        // other extra fields from it; an unknown id updates nothing.
        DbHelper.getInstance().getWritableDatabase().update("book", values, "id = ?", new String[]{String.valueOf(bookId)});
    }

    /** type类的书籍目录，每个目录带它的栏目 */
    public List<BookCatalog> getCatalogs(int type) {
        List<BookCatalog> catalogs = new ArrayList<>();
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().query("catalog", new String[]{"id", "name", "section_id", "section_name"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "id, section_id")) {
            while (c.moveToNext()) {
                // Rows come sorted by catalog id and then section id, so a new catalog starts
                // whenever the id changes; rows (1,a), (1,b), (2,c) give catalog 1 with sections a
                // and b and catalog 2 with section c.
                if (catalogs.isEmpty() || catalogs.get(catalogs.size() - 1).id != c.getInt(0)) {
                    BookCatalog catalog = new BookCatalog();
                    catalog.id = c.getInt(0);
                    catalog.name = c.getString(1);
                    catalogs.add(catalog);
                }
                BookSection section = new BookSection();
                section.id = c.getInt(2);
                section.name = c.getString(3);
                catalogs.get(catalogs.size() - 1).sections.add(section);
            }
        }
        return catalogs;
    }

    /** 保存上次阅读页 */
    public void saveLastPage(int bookId, int page) {
        ContentValues values = new ContentValues();
        values.put("last_page", page);
        // An unknown bookId matches no row, so the page is not kept.
        DbHelper.getInstance().getWritableDatabase().update("book", values, "id = ?", new String[]{String.valueOf(bookId)});
    }

    private List<BookData> query(String selection, String[] args) {
        try {
            return queryBooks(selection, args);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<BookData> queryBooks(String selection, String[] args) throws JSONException {
        List<BookData> books = new ArrayList<>();
        try (Cursor c = DbHelper.getInstance().getReadableDatabase().query("book",
                new String[]{"id", "type", "name", "author", "cover", "source", "last_page", "json"}, selection, args, null, null, "id")) {
            while (c.moveToNext()) {
                BookData book = new BookData();
                // Column indexes follow the order of the projection above.
                book.id = c.getInt(0);
                book.type = c.getInt(1);
                book.name = c.getString(2);
                book.author = c.getString(3);
                book.cover = c.getString(4);
                book.source = c.getString(5);
                book.lastPage = c.getInt(6);
                book.json = c.getString(7);
                // Fields not stored as columns come from the saved JSON; missing keys give 0 or ""
                // through optInt and optString.
                JSONObject json = new JSONObject(book.json);
                book.chargeType = json.optInt("chargeType");
                book.payType = json.optInt("payType");
                book.readMode = json.optInt("readMode");
                book.companyId = json.optInt("companyId");
                book.companyIdentifier = json.optString("companyIdentifier");
                book.identifier = json.optString("identifier");
                books.add(book);
            }
        }
        return books;
    }
}
