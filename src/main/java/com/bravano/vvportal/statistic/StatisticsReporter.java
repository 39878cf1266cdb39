/*
 * Reports a book or course opening to report/open on the book server from the app thread pool; the
 * query is built on the calling thread, and an IOException, such as no network or a non-2xx reply,
 * is dropped.
 */
package com.bravano.vvportal.statistic;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.network.NetworkUtil;

import java.io.IOException;

/**
 * 打开书籍的统计，发往书籍服务器
 */
public class StatisticsReporter {

    public static void reportOpen(boolean isBook, int bookId, int companyId, int page, int openTime, boolean isPreview) {
        // Flags and ids go into the query as plain text, e.g.
        // book=true&bookId=5&companyId=2&page=1.
        String path = "report/open?book=" + isBook + "&bookId=" + bookId + "&companyId=" + companyId
                + "&page=" + page + "&time=" + openTime + "&preview=" + isPreview;
        MyApplication.instance.threadPool.execute(() -> {
            try {
                NetworkUtil.request(path, null);
            } catch (IOException e) {
                // 离线时不统计
            }
        });
    }
}
