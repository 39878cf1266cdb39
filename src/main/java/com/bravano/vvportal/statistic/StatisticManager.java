/*
 * Sends reading statistics for page views, bookmark changes and book closes as GET requests built
 * from plain query strings. report hands each to the app thread pool so callers do not wait for
 * the network, and any failure, including HTTP errors and no network, is written through AppLogger
 * instead of reaching the caller.
 */
package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;

/**
 * 阅读统计：在后台上报到书籍服务器 /report/<kind>
 */
public class StatisticManager {

    public static void logPageView(int bookId, String identifier, int page, int openTime, boolean preview) {
        // Booleans are sent as the words true or false, e.g. &preview=true.
        report("page", "book=" + bookId + "&id=" + identifier + "&page=" + page + "&open=" + openTime + "&preview=" + preview);
    }

    /** code 1 删除书签，2 添加书签 */
    public static void logBookmark(int bookId, String identifier, int page, int openTime, int code) {
        report("bookmark", "book=" + bookId + "&id=" + identifier + "&page=" + page + "&open=" + openTime + "&code=" + code);
    }

    public static void logCloseBook(boolean course, int bookId, String identifier, int page, int openTime, boolean preview) {
        report("close", "course=" + course + "&book=" + bookId + "&id=" + identifier + "&page=" + page
                + "&open=" + openTime + "&preview=" + preview);
    }

    /**
     * kind picks the endpoint path and query follows after ?, e.g. kind page gives
     * report/page?book=5&id=....
     */
    private static void report(final String kind, final String query) {
        MyApplication.instance.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkUtil.request("report/" + kind + "?" + query, null);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        });
    }
}
