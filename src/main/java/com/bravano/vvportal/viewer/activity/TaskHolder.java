package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask2;

/**
 * 阅读界面重建时保留的任务和数据（无界面的保留 Fragment）
 */
public class TaskHolder extends Fragment {
    static final String TAG = "tag_frag_viewer_task_holder";

    private Bitmap blurBitmap;
    private AsyncTask videoInfoLoadTask;
    private DownloadTask downloadTask;
    private SubtitleLoadTask2 subtitleLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }

    public void setVideoInfoLoadTask(AsyncTask task) {
        videoInfoLoadTask = task;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask task) {
        downloadTask = task;
    }

    public SubtitleLoadTask2 getSubtitleLoadTask() {
        return subtitleLoadTask;
    }

    public void setSubtitleLoadTask(SubtitleLoadTask2 task) {
        subtitleLoadTask = task;
    }
}
