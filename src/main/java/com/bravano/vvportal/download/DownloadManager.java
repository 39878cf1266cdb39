package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.pdf.data.PageData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从书籍服务器下载书籍文件和页面媒体，完成后在应用广播上通知
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    private static final Pattern PAGE_FILE = Pattern.compile("page_(\\d+)\\.");

    private final Set<Integer> stopped = new HashSet<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * 下载书籍目录（book.json 的 files）中本地没有的文件。每下完一页发 pdf.jump.over（jumpPageNo），
     * 全部下完发 big.zip.over。sourceType 是来源类型，书籍服务器是唯一的来源。
     */
    public void startDownload(final int bookId, final String source, int sourceType) {
        synchronized (stopped) {
            stopped.remove(bookId);
        }
        MyApplication.instance.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray files = new JSONObject(NetworkUtil.request("files/" + source + "book.json", null)).getJSONArray("files");
                    String bookPath = FileUtil.getBookPath(bookId);
                    for (int i = 0; i < files.length(); i++) {
                        if (isStopped(bookId)) return;
                        String name = files.getString(i);
                        File file = new File(bookPath, name);
                        if (!file.exists()) {
                            download(source + name, file);
                            Matcher m = PAGE_FILE.matcher(name);
                            if (m.find()) {
                                ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.pdf.jump.over")
                                        .putExtra("jumpPageNo", Integer.parseInt(m.group(1))));
                            }
                        }
                    }
                    ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        });
    }

    public void stopDownload(int bookId) {
        synchronized (stopped) {
            stopped.add(bookId);
        }
    }

    /** 下载第page页上mediaId的媒体文件，完成后发 media.jump.over（jumpLinkId, jumpEventType） */
    public void startDownload(final int bookId, final int page, final int linkId, final int eventType, final int mediaId) {
        MyApplication.instance.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookData book = BookDataCache.getInstance().getBookData(bookId);
                    String bookPath = FileUtil.getBookPath(bookId);
                    PageData.Link link = PageData.get(bookPath, page).findMedia(mediaId);
                    if (book == null || link == null) return;
                    download(book.source + link.file, new File(bookPath, link.file));
                    ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.media.jump.over")
                            .putExtra("jumpLinkId", linkId).putExtra("jumpEventType", eventType));
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        });
    }

    private boolean isStopped(int bookId) {
        synchronized (stopped) {
            return stopped.contains(bookId);
        }
    }

    /** 先写到临时文件，完整后再改名，免得读到半个文件 */
    private static void download(String path, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(NetworkUtil.serverUrl("files/" + path)).openConnection();
        try (InputStream in = conn.getInputStream()) {
            File tmp = new File(target.getPath() + ".tmp");
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            conn.disconnect();
        }
    }
}
