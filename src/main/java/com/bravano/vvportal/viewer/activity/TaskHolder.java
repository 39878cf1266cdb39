package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.viewer.pdf.search.model.SearchResult;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.viewer.audio.AudioFetchTask;
import com.bravano.vvportal.viewer.video.SubtitleLoadTask2;

/**
 * 阅读界面重建时保留的任务和数据（无界面的保留 Fragment）
 */
public class TaskHolder extends Fragment {
    static final String TAG = "tag_frag_viewer_task_holder";

    private Bitmap blurBitmap;
    private AsyncTask videoInfoLoadTask;
    private AudioFetchTask audioFetchTask;
    private DownloadTask downloadTask;
    private SubtitleLoadTask2 subtitleLoadTask2;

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

    public void setVideoInfoLoadTask(AsyncTask videoInfoLoadTask) {
        this.videoInfoLoadTask = videoInfoLoadTask;
    }

    public AudioFetchTask getAudioFetchTask() {
        return audioFetchTask;
    }

    public void setAudioFetchTask(AudioFetchTask audioFetchTask) {
        this.audioFetchTask = audioFetchTask;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public SubtitleLoadTask2 getSubtitleLoadTask2() {
        return subtitleLoadTask2;
    }

    public void setSubtitleLoadTask2(SubtitleLoadTask2 subtitleLoadTask2) {
        this.subtitleLoadTask2 = subtitleLoadTask2;
    }
}
