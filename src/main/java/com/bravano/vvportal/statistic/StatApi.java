/*
 * Sends fire-and-forget GETs to the book server's report endpoints through the Volley queue with
 * no listeners, so replies and errors are dropped.
 */
package com.bravano.vvportal.statistic;

import android.net.Uri;

import com.android.volley.Request;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.network.ApiRequest;
import com.bravano.vvportal.network.NetworkUtil;

/**
 * 统计数据上报（书籍服务器 report/<kind>）
 */
public class StatApi {

    /** 新闻点赞：文章地址、新闻id、点赞后的赞数 */
    public static void uploadLike(String url, int newsId, int count) {
        // Only url is percent-encoded with Uri.encode, since it may contain &, ? or =; the numeric
        // fields need no encoding.
        report("like?id=" + newsId + "&count=" + count + "&url=" + Uri.encode(url));
    }

    /** 阅读到某页（EPUB为章节） */
    public static void recordPage(int bookId, int page) {
        report("page?book=" + bookId + "&page=" + page);
    }

    /** 上报到书籍服务器的report/<query> */
    public static void report(String query) {
        MyApplication.instance.enqueueRequest(new ApiRequest(Request.Method.GET, NetworkUtil.serverUrl("report/" + query), null, null, null));
    }
}
