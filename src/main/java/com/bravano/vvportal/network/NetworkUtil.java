/*
 * Network helpers for the book server: serverUrl prefixes a path with the base address from string
 * resources, request performs a blocking HTTP call and returns the body as text,
 * isNetworkAvailable checks connectivity, and requestServiceData queues a Volley GET for a site's
 * service JSON. request blocks, so callers such as loadBook and the statistic reporters run it on
 * the app thread pool.
 */
package com.bravano.vvportal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.ServiceCallback;
import com.ecnup.afIkuh2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtil {

    /** 书籍服务器上path的完整地址 */
    public static String serverUrl(String path) {
        return MyApplication.instance.getString(R.string.book_server_url) + path;
    }

    /** 同步请求书籍服务器，body为null时GET，否则POST；失败时抛出IOException */
    public static String request(String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(path)).openConnection();
        // 5 s to connect and 15 s between reads; a timeout surfaces as an IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        try {
            if (body != null) {
                // setDoOutput switches the connection to POST; the body is written and its stream
                // closed before the response code is read.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status outside 200..299 becomes an IOException naming code and path, so callers
            // handle it like a network failure.
            if (conn.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads to end of stream, then decodes the whole body as UTF-8.
                in.transferTo(buf);
                return buf.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // disconnect runs on both the success and the failure path.
            conn.disconnect();
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /** 取站点的服务数据（赞数与点赞状态），tag用于界面关闭时取消 */
    public static void requestServiceData(String tag, int siteId, ServiceCallback callback) {
        // The same callback object receives both the reply and any error.
        ApiRequest request = new ApiRequest(Request.Method.GET, serverUrl("files/services/" + siteId + ".json"), null, callback, callback);
        request.setTag(tag);
        MyApplication.instance.enqueueRequest(request);
    }
}
