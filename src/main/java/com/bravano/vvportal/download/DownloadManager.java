/*
 * Runs two kinds of downloads. Whole-book and single-page-media downloads run on the application
 * thread pool and only report when they finish; stopDownload(bookId) ends a book download through
 * the shared stopped set. Offline lesson and page-media downloads go through enqueue. There, each
 * book/number pair is registered in jobs, marked waiting and run one at a time. Every status
 * change is written through LessonDataManager and broadcast by send. stopDownload(bookId, no) and
 * stopCourse cancel queued or running jobs through the Job flags.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.course.model.LessonData;
import com.bravano.vvportal.viewer.pdf.data.PageData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从书籍服务器下载书籍文件和页面媒体，完成后在应用广播上通知；
 * 课时（和书页上的媒体）的离线下载依次进行，状态存入数据库，并以lesson_download_*广播告知
 * （课程界面读KEY_PARAM_*，书页视频读KEY_BOOK_ID/KEY_MEDIA_ID）
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    /**
     * Takes the page number from names such as page_12.jpg, giving 12: the digits right after
     * page_ that are followed by a dot.
     */
    private static final Pattern PAGE_FILE = Pattern.compile("page_(\\d+)\\.");

    /**
     * Book ids whose file downloads should halt. An id is cleared when a new book download starts,
     * and the set is checked before each file and on each progress step.
     */
    private final Set<Integer> stopped = new HashSet<>();
    /** 排队和进行中的下载，键为"书籍id/课时号" */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * A single worker thread, so lesson downloads run strictly in the order they were queued.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * 下载书籍目录（book.json 的 files）中本地没有的文件。每下完一页发 pdf.jump.over（jumpPageNo），
     * 全部下完发 big.zip.over。sourceType 是来源类型，书籍服务器是唯一的来源。
     */
    public void startDownload(final int bookId, final String source, int sourceType) {
        // Cleared before the task is submitted, so a stop issued earlier does not cancel this new
        // run.
        synchronized (stopped) {
            stopped.remove(bookId);
        }
        MyApplication.instance.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file list comes from the book's book.json on the server. Any network or
                    // JSON failure is logged, and no completion broadcast is sent.
                    JSONArray files = new JSONObject(NetworkUtil.request("files/" + source + "book.json", null)).getJSONArray("files");
                    String bookPath = FileUtil.getBookPath(bookId);
                    for (int i = 0; i < files.length(); i++) {
                        // Stop is checked only between files: a file already in transfer always
                        // finishes, because the private download never aborts.
                        if (isStopped(bookId)) return;
                        String name = files.getString(i);
                        File file = new File(bookPath, name);
                        // Files already on disk are skipped, so a restarted download picks up at
                        // the first missing file and sends no page broadcast for the skipped ones.
                        if (!file.exists()) {
                            download(source + name, file);
                            Matcher m = PAGE_FILE.matcher(name);
                            if (m.find()) {
                                ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.pdf.jump.over")
                                        .putExtra("jumpPageNo", Integer.parseInt(m.group(1))));
                            }
                        }
                    }
                    // Reached only when the loop ran to the end without a stop or an exception.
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
                    // A missing book, or a media id not found on that page, ends the task silently
                    // with no broadcast.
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

    /**
     * 下载书籍的文件（本地已有的跳过），每完成一个文件在progressAction上发进度（key_download_id,
     * key_download_progress，progressAction为null时不发）；被stopDownload(bookId)中止时抛出IOException
     */
    public void downloadBookFiles(final int bookId, String[] names, File[] targets, String progressAction) throws IOException {
        synchronized (stopped) {
            stopped.remove(bookId);
        }
        for (int i = 0; i < names.length; i++) {
            // Existing targets are skipped but still count toward progress. The predicate aborts
            // the transfer with an IOException once the book is stopped.
            if (!targets[i].exists())
                DownloadTask.download(names[i], new File(targets[i].getPath() + ".part"), targets[i], p -> !isStopped(bookId));
            // Progress is the share of files handled so far; with 3 names it goes 33, 66, 100.
            if (progressAction != null)
                ReceiverUtil.sendBroadcast(new Intent(progressAction).putExtra("key_download_id", bookId)
                        .putExtra("key_download_progress", (i + 1) * 100 / names.length));
        }
    }

    private boolean isStopped(int bookId) {
        synchronized (stopped) {
            return stopped.contains(bookId);
        }
    }

    /** 先写到临时文件，完整后再改名，免得读到半个文件 */
    private static void download(String path, File target) throws IOException {
        // The predicate always returns true, so these downloads cannot be cancelled in the middle
        // of a file.
        DownloadTask.download(path, new File(target.getPath() + ".tmp"), target, percent -> true);
    }

    /** 打开课程后同步下载状态：进行中的下载重发状态，上次未完成的记为已停止 */
    public void updateCourse(int courseId, int companyId, int userId) {
        try {
            // Needs the course's JSON in the book table; a course with no lessons does nothing.
            for (LessonData lesson : LessonDataManager.getInstance().getCourseData(courseId).lessons) {
                Job job = getJob(courseId, lesson.lessonNo);
                if (job != null) {
                    // A live job has its current state broadcast again: start if the worker has
                    // already picked it up, wait otherwise.
                    send(job.started ? "lesson_download_start" : "lesson_download_wait", courseId, lesson.lessonNo, 0);
                } else if (lesson.downloadStatus == 1 || lesson.downloadStatus == 4) {
                    setStatus(courseId, lesson.lessonNo, 2, "lesson_download_stop");
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public void downloadLesson(int courseId, int companyId, int type, int userId, int lessonNo) {
        enqueue(courseId, lessonNo);
    }

    /** 书页上的媒体 */
    public void startDownload(int bookId, boolean offlineRead, int mediaId) {
        enqueue(bookId, mediaId);
    }

    public void stopLesson(int courseId, int lessonNo) {
        stopDownload(courseId, lessonNo);
    }

    public void stopDownload(int bookId, int no) {
        Job job;
        synchronized (jobs) {
            // Removed before cancelling, so a new enqueue of the same lesson can register a fresh
            // job right away.
            job = jobs.remove(bookId + "/" + no);
        }
        if (job != null) {
            // A queued job returns as soon as the worker reaches it. A running job aborts at its
            // next progress change, and its catch then skips the error status.
            job.cancelled = true;
            setStatus(bookId, no, 2, "lesson_download_stop");
        }
    }

    /** 停止课程的全部下载 */
    public void stopCourse(int courseId) {
        String prefix = courseId + "/";
        synchronized (jobs) {
            // Keys are copied first because stopDownload removes entries from this same map. The
            // lock is reentrant, so stopDownload can take it again while it is held here.
            for (String key : jobs.keySet().toArray(new String[0])) {
                if (key.startsWith(prefix))
                    stopDownload(courseId, Integer.parseInt(key.substring(prefix.length())));
            }
        }
    }

    private Job getJob(int bookId, int no) {
        synchronized (jobs) {
            return jobs.get(bookId + "/" + no);
        }
    }

    private void enqueue(final int bookId, final int no) {
        final Job job = new Job();
        synchronized (jobs) {
            // A lesson already queued or running is not queued twice; the call returns without any
            // broadcast.
            if (jobs.containsKey(bookId + "/" + no))
                return;
            jobs.put(bookId + "/" + no, job);
        }
        // Status 4 is written and broadcast before the job can run, so the UI shows waiting even
        // when the queue is idle.
        setStatus(bookId, no, 4, "lesson_download_wait");
        queue.execute(() -> {
            if (job.cancelled)
                return;
            job.started = true;
            setStatus(bookId, no, 1, "lesson_download_start");
            try {
                // The media path is looked up when the job runs, either from the course lessons or
                // from the book's pages.json.
                String path = LessonDataManager.getInstance().getMediaFile(bookId, no);
                File target = FileUtil.getLessonFile(bookId, path);
                // A file already on disk counts as done without contacting the server.
                if (!target.exists()) {
                    DownloadTask.download(path, new File(target.getPath() + ".part"), target, percent -> {
                        // Progress is broadcast only while the job is live. Returning false makes
                        // DownloadTask.download throw, which ends the transfer.
                        if (!job.cancelled)
                            send("lesson_download_update_progress", bookId, no, percent);
                        return !job.cancelled;
                    });
                }
                setStatus(bookId, no, 3, "lesson_download_ok");
            } catch (Exception e) {
                // A cancelled job ends quietly, because stopDownload has already set status 2.
                if (!job.cancelled) {
                    AppLogger.logException(e);
                    setStatus(bookId, no, 5, "lesson_download_error");
                }
            }
            synchronized (jobs) {
                // The two-argument remove deletes the entry only if it still points to this job,
                // so a job queued again after a stop is not dropped.
                jobs.remove(bookId + "/" + no, job);
            }
        });
    }

    private void setStatus(int bookId, int no, int status, String action) {
        LessonDataManager.getInstance().setFileStatus(bookId, no, status);
        // Status broadcasts carry 100 only for status 3, and 0 for every other status.
        send(action, bookId, no, status == 3 ? 100 : 0);
    }

    private void send(String action, int bookId, int no, int percent) {
        Intent intent = new Intent(action);
        // Every broadcast fills both key sets, and the percent is also sent as a float under
        // KEY_SINGLE_VIDEO_PROGRESS.
        intent.putExtra("KEY_PARAM_COURSE_ID", bookId);
        intent.putExtra("KEY_PARAM_LESSON_NO", no);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", percent);
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_MEDIA_ID", no);
        intent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", (float) percent);
        ReceiverUtil.sendBroadcast(intent);
    }

    /**
     * Flags shared between the queue worker and callers on other threads; they are volatile so the
     * running worker sees a stop.
     */
    private static class Job {
        volatile boolean cancelled;
        volatile boolean started;
    }
}
