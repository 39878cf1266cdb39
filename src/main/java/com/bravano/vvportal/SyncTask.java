/*
 * Pulls the books and services lists from the server into the local database, records the sync
 * time in memory and in preferences, and broadcasts ACTION_BOOKS_SYNCED so screens reload.
 * isSyncing is true only while run executes and is cleared in finally, whatever happens.
 */
package com.bravano.vvportal;

import com.bravano.vvportal.common.Prefs;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.ReceiverUtil;

import android.content.Intent;

/**
 * 启动时从书籍服务器同步书籍列表（及服务与新闻列表）到本地数据库；离线时保留数据库原有内容
 */
public class SyncTask implements Runnable {
    public static final String ACTION_BOOKS_SYNCED = "action_books_synced";

    private final MyApplication app;

    public SyncTask(MyApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        app.isSyncing = true;
        try {
            // Books are saved before services are fetched, so a failure at the services step
            // leaves the new books stored but records no sync time and sends no broadcast.
            BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
            BookDataCache.getInstance().saveServices(NetworkUtil.request("services", null));
            app.lastSyncTime = System.currentTimeMillis();
            Prefs.setLastSyncTime(app.lastSyncTime);
            ReceiverUtil.sendBroadcast(new Intent(ACTION_BOOKS_SYNCED));
        } catch (java.io.IOException e) {
            // 离线：下次启动再同步
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            app.isSyncing = false;
        }
    }
}
