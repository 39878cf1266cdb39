/*
 * Downloads cover images for every cached book and service into their local files, skipping files
 * already on disk. Any IOException ends the run with isPrefetchDone still false, so a later start
 * tries again; only a full pass sets it.
 */
package com.bravano.vvportal;

import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 启动时预取首页显示的书籍封面与新闻的分享图片（尚无本地文件的）；离线时结束
 */
public class PrefetchTask implements Runnable {
    private final MyApplication app;

    public PrefetchTask(MyApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            for (BookData book : BookDataCache.getInstance().getBooks())
                fetch(FileUtil.getCoverFile(book.id), book.cover);
            for (JSONObject service : BookDataCache.getInstance().getServices())
                fetch(FileUtil.getServiceCoverFile(service.optInt("id")), service.optString("cover"));
            app.isPrefetchDone = true;
        } catch (IOException e) {
            // 离线：下次启动再取
        }
    }

    /**
     * Downloads only when the target file is missing and path is non-empty; path "a.jpg" is
     * fetched from serverUrl("files/a.jpg"). A FileNotFoundException skips this one cover, while
     * other IOExceptions propagate and stop the whole loop.
     */
    private static void fetch(File cover, String path) throws IOException {
        if (!cover.exists() && path != null && !path.isEmpty()) {
            try (InputStream in = new URL(NetworkUtil.serverUrl("files/" + path)).openStream()) {
                Files.copy(in, cover.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (FileNotFoundException e) {
                // 服务器上没有这个封面：跳过，接着取后面的
            }
        }
    }
}
