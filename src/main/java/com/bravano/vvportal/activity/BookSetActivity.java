/*
 * Shows one list whose rows are the cached books followed by the cached services, rebuilt from
 * BookDataCache at creation and on each sync broadcast. A click on a book row opens
 * ViewerLoadingActivity with the book's id and type; a click past the books opens
 * ServiceWebActivity, first handing a news item's details over through a shared application field.
 */
package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.SyncTask;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.entity.WebUrlEntity;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.ecnup.afIkuh2.R;

import org.json.JSONObject;

import java.util.List;

/**
 * 主页：本地数据库中的书籍列表（书名与类型）及服务与新闻条目，点击打开书籍或页面
 */
public class BookSetActivity extends BaseActivity {
    /**
     * Indexed by book type 0 to 4; any other type is shown as "?".
     */
    private static final String[] TYPE_NAMES = {"PDF", "EPUB", "Audio", "Video", "Multimedia"};

    protected ListView bookList;
    protected List<BookData> books;
    protected List<JSONObject> services;

    /**
     * Registered in onCreate and unregistered in onDestroy; runOnUiThread rebuilds the list on the
     * UI thread whichever thread delivers the broadcast.
     */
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
            // Rows past the books are services in the same order; with 3 books and 2 services,
            // position 4 maps to services index 1.
            if (position >= books.size()) {
                openService(services.get(position - books.size()));
                return;
            }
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

    /**
     * Both lists are kept in fields because the click handler maps positions against the lists
     * read here; setting a fresh adapter each time keeps the rows and the fields in step.
     */
    void showBooks() {
        books = BookDataCache.getInstance().getBooks();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BookData book : books)
            adapter.add(book.name + " (" + (book.type >= 0 && book.type < TYPE_NAMES.length ? TYPE_NAMES[book.type] : "?") + ")");
        services = BookDataCache.getInstance().getServices();
        for (JSONObject service : services)
            adapter.add(service.optString("title") + (service.optInt("type") == 6 ? " (News)" : " (Service)"));
        bookList.setAdapter(adapter);
    }

    /** 打开服务或新闻页面；新闻（类型6）带上赞数与分享信息 */
    private void openService(JSONObject service) {
        String url = NetworkUtil.serverUrl(service.optString("url"));
        // For news the entity goes into MyApplication.instance.pendingWebUrlEntity before
        // startActivity; other types leave that field as it was. isUp is true only when the value
        // is 1.
        if (service.optInt("type") == 6) {
            WebUrlEntity news = new WebUrlEntity();
            news.newsId = service.optInt("id");
            news.title = service.optString("title");
            news.url = url;
            news.upCount = service.optInt("upCount");
            news.isUp = service.optInt("isUp") == 1;
            news.intro = service.optString("intro");
            news.coverPath = FileUtil.getServiceCoverFile(news.newsId).getPath();
            MyApplication.instance.pendingWebUrlEntity = news;
        }
        startActivity(new Intent(this, ServiceWebActivity.class)
                .putExtra("bundle_key_service_url", url)
                .putExtra("bundle_key_service_id", service.optInt("id"))
                .putExtra("bundle_key_service_type", service.optInt("type")));
    }
}
