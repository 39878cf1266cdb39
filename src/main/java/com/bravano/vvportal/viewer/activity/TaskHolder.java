/*
 * Fragment with no view, kept across configuration changes, that holds background tasks, a blurred
 * bitmap, an EPUB loader and PDF search state for the reading screens. It only stores references;
 * callers start and cancel the tasks and rebind their listeners. Search state lives in three
 * matching structures that addResult fills together and clearResults empties together.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.viewer.audio.AudioFetchTask;
import com.bravano.vvportal.viewer.epub.EpubDataLoader;
import com.bravano.vvportal.viewer.pdf.search.model.SearchResult;
import com.bravano.vvportal.viewer.video.SubtitleFileLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 阅读界面重建时保留的任务和数据（无界面的保留 Fragment）
 */
public class TaskHolder extends Fragment {
    /**
     * Tag that BaseViewerActivity uses to find and to remove the single holder.
     */
    static final String TAG = "tag_frag_viewer_task_holder";

    private Bitmap blurBitmap;
    private AsyncTask videoInfoLoadTask;
    private AudioFetchTask audioFetchTask;
    private DownloadTask downloadTask;
    private SubtitleFileLoadTask subtitleLoadTask;
    private EpubDataLoader loader;

    /** PDF 搜索结果：每页的标记框（页面比例坐标）和页面框 */
    private final List<SearchResult> results = new ArrayList<>();
    /**
     * Keyed by page number; each map goes from a result's index to its highlight rectangle.
     */
    private final SparseArray<HashMap<Integer, RectF>> pageResults = new SparseArray<>();
    /**
     * One frame per page with results; addResult sets it to the unit rectangle.
     */
    private final SparseArray<RectF> pageRects = new SparseArray<>();
    private SearchResult focusResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields alive when the activity is recreated, so a rotation
        // keeps running tasks and search results.
        setRetainInstance(true);
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }

    public AudioFetchTask getAudioFetchTask() {
        return audioFetchTask;
    }

    public void setAudioFetchTask(AudioFetchTask audioFetchTask) {
        this.audioFetchTask = audioFetchTask;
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

    public SubtitleFileLoadTask getSubtitleLoadTask() {
        return subtitleLoadTask;
    }

    public void setSubtitleLoadTask(SubtitleFileLoadTask task) {
        subtitleLoadTask = task;
    }

    /**
     * Returns the live list, so changes made by callers affect the stored results.
     */
    public List<SearchResult> getResults() {
        return results;
    }

    public SparseArray<HashMap<Integer, RectF>> getPageResults() {
        return pageResults;
    }

    public SparseArray<RectF> getPageRects() {
        return pageRects;
    }

    public SearchResult getFocusResult() {
        return focusResult;
    }

    public void setFocusResult(SearchResult focusResult) {
        this.focusResult = focusResult;
    }

    /** 加一个结果，页面框是整页 (0,0,1,1) */
    public void addResult(SearchResult result, RectF rect) {
        results.add(result);
        // The first result on a page creates its map and frame, and later results on that page
        // reuse them; a result with the same page and index as an earlier one replaces its
        // rectangle but is added to the list again.
        HashMap<Integer, RectF> page = pageResults.get(result.getPageNo());
        if (page == null) {
            page = new HashMap<>();
            pageResults.put(result.getPageNo(), page);
            pageRects.put(result.getPageNo(), new RectF(0, 0, 1, 1));
        }
        page.put(result.getIndex(), rect);
    }

    public void clearResults() {
        results.clear();
        pageResults.clear();
        pageRects.clear();
        focusResult = null;
    }

    public EpubDataLoader getLoader() {
        return loader;
    }

    public void setLoader(EpubDataLoader loader) {
        this.loader = loader;
    }
}
