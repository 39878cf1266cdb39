package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.SyncTask;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.ecnup.afIkuh2.R;

import java.util.List;

/**
 * 主页：本地数据库中的书籍列表（书名与类型），点击打开书籍
 */
public class BookSetActivity extends BaseActivity {
    private static final String[] TYPE_NAMES = {"PDF", "EPUB", "Audio", "Video", "Multimedia"};

    protected ListView bookList;
    protected List<BookData> books;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(BookSetActivity.this::showBooks);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_set);
        bookList = (ListView) findViewById(R.id.lv_books);
        bookList.setEmptyView(findViewById(R.id.tv_books_empty));
        bookList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ViewerLoadingActivity.class);
            intent.putExtra("KEY_BOOK_ID", books.get(position).id);
            intent.putExtra("KEY_BOOK_TYPE", books.get(position).type);
            startActivity(intent);
        });
        ReceiverUtil.registerReceiver(syncReceiver, new IntentFilter(SyncTask.ACTION_BOOKS_SYNCED));
        showBooks();
    }

    @Override
    protected void onDestroy() {
        ReceiverUtil.unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    void showBooks() {
        books = BookDataCache.getInstance().getBooks();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BookData book : books)
            adapter.add(book.name + " (" + (book.type >= 0 && book.type < TYPE_NAMES.length ? TYPE_NAMES[book.type] : "?") + ")");
        bookList.setAdapter(adapter);
    }
}
