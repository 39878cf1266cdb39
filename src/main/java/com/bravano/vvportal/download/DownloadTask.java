/*
 * Downloads one book file in the background and reports the result to a listener on the main
 * thread. Its static download method is also the transfer routine that DownloadManager uses. A
 * transfer writes to a part file and passes each new whole percent to a predicate that can abort
 * it. The part file is moved over the target only after the stream has been read completely.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.IntPredicate;

/**
 * 下载书籍的一个文件（字幕等）到FileUtil.getLessonFile的位置
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    public interface SubtitleDownloadListener {
        void onDownloadFailed(int bookId, String name);

        void onDownloadSuccess(int bookId, String name);
    }

    private final int bookId;
    private final String name;
    /**
     * Can be replaced through setListener; onPostExecute uses whichever listener is set when the
     * task finishes.
     */
    private SubtitleDownloadListener listener;

    public DownloadTask(int bookId, String name, SubtitleDownloadListener listener) {
        this.bookId = bookId;
        this.name = name;
        this.listener = listener;
    }

    public void setListener(SubtitleDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The part file sits in the book's cache directory under the last path segment of
            // name. Cancelling the task aborts the transfer at its next percent change.
            File part = new File(BookCacheCleaner.getCacheDir(bookId), new File(name).getName());
            download(name, part, FileUtil.getLessonFile(bookId, name), percent -> !isCancelled());
            return true;
        } catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // AsyncTask calls onPostExecute only for tasks that were not cancelled, so neither
        // callback fires after a cancel.
        if (listener == null)
            return;
        if (ok)
            listener.onDownloadSuccess(bookId, name);
        else
            listener.onDownloadFailed(bookId, name);
    }

    /**
     * 把书籍服务器上的name（或完整网址）下载到part，完成后移到target；
     * 每有新的百分比就交给progress，它返回false时中止并抛出IOException
     */
    static void download(String name, File part, File target, IntPredicate progress) throws IOException {
        // A name that contains a scheme is used as it is; anything else is resolved under files/
        // on the book server.
        String url = name.contains("://") ? name : NetworkUtil.serverUrl("files/" + name);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        try {
            // Any status outside 200 to 299 fails before the part file is opened.
            if (conn.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            // total is -1 when the server sends no length. In that case the percent stays 0 and
            // the predicate is asked only once.
            long total = conn.getContentLengthLong(), done = 0;
            int percent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Whole percent of the bytes received so far; for example, 409600 of 1024000
                    // bytes gives 40. The predicate sees each value once, when it changes.
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (p != percent && !progress.test(percent = p))
                        throw new IOException("cancelled");
                }
            }
            // Reached only after the streams are closed, so the target is replaced by a complete
            // file. A failed transfer leaves the part file behind and the target untouched.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            conn.disconnect();
        }
    }
}
