/*
 * Holds one book page's words and tap regions, parsed from pages.json in the book directory. get
 * keeps a cache for one book: the whole file is parsed into a page-number map on first use or when
 * the book path changes, and reload drops it so the next get parses again. Coordinates are
 * fractions of the page size, so linkAt expects a tap already divided by page width and height. A
 * missing page comes back as an empty PageData rather than null.
 */
package com.bravano.vvportal.viewer.pdf.data;

import android.graphics.RectF;
import android.util.SparseArray;

import com.bravano.vvportal.logs.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 一页的文字和热区，来自书籍目录下的 pages.json。坐标是页面宽高的比例（0..1）。
 */
public class PageData {
    public static final String FILE_NAME = "pages.json";

    public static class Word {
        public String text;
        public RectF rect;
    }

    /** 热区：type 为 page/text/keyword/audio/video */
    public static class Link {
        public int id;
        public String type;
        public String value;
        public String file;
        /** 视频的字幕文件（书籍目录下），没有时为空 */
        public String subtitle;
        public int start;
        public int end;
        public RectF rect;
    }

    public final List<Word> words = new ArrayList<>();
    public final List<Link> links = new ArrayList<>();

    private static String cachedPath;
    /**
     * Shared cache for a single book, guarded by the synchronized get and reload.
     */
    private static SparseArray<PageData> cachedPages;

    /** 第page页（从1开始）的数据，没有时返回空的一页 */
    public static synchronized PageData get(String bookPath, int page) {
        File file = new File(bookPath, FILE_NAME);
        // Parses when nothing is cached or the cached data belongs to another book's file.
        if (cachedPages == null || !file.getAbsolutePath().equals(cachedPath)) {
            cachedPages = load(file);
            // An empty result leaves cachedPath null, so the next get parses again, which picks up
            // a file that was absent or unreadable.
            cachedPath = cachedPages.size() > 0 ? file.getAbsolutePath() : null;
        }
        PageData data = cachedPages.get(page);
        // A new empty object is returned on each call for a missing page.
        return data != null ? data : new PageData();
    }

    /** 书籍目录里的 pages.json 可能刚下载完，丢掉缓存下次重读 */
    public static synchronized void reload(String bookPath) {
        // Drops the cache only if it belongs to this book.
        if (new File(bookPath, FILE_NAME).getAbsolutePath().equals(cachedPath)) cachedPages = null;
    }

    /**
     * Returns the first link in file order that contains the point, so among overlapping regions
     * the earlier one wins.
     */
    public Link linkAt(float fx, float fy) {
        for (Link link : links) {
            if (link.rect.contains(fx, fy)) return link;
        }
        return null;
    }

    public Link findMedia(int mediaId) {
        for (Link link : links) {
            if (link.id == mediaId) return link;
        }
        return null;
    }

    /**
     * Any parse error stops parsing at that point; the pages already parsed are kept and the error
     * is logged.
     */
    private static SparseArray<PageData> load(File file) {
        SparseArray<PageData> pages = new SparseArray<>();
        if (!file.exists()) return pages;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject pageJson = array.getJSONObject(i);
                PageData data = new PageData();
                JSONArray words = pageJson.optJSONArray("words");
                // The words array is optional; each word is an array of text, x, y, width, height.
                for (int j = 0; words != null && j < words.length(); j++) {
                    JSONArray w = words.getJSONArray(j);
                    Word word = new Word();
                    word.text = w.getString(0);
                    word.rect = rect(w, 1);
                    data.words.add(word);
                }
                JSONArray links = pageJson.optJSONArray("links");
                for (int j = 0; links != null && j < links.length(); j++) {
                    JSONObject linkJson = links.getJSONObject(j);
                    Link link = new Link();
                    link.id = linkJson.optInt("id");
                    // type and rect are required and throw when missing; the other fields fall
                    // back to 0 or an empty string.
                    link.type = linkJson.getString("type");
                    link.value = linkJson.optString("value");
                    link.file = linkJson.optString("file");
                    link.subtitle = linkJson.optString("subtitle");
                    link.start = linkJson.optInt("start");
                    link.end = linkJson.optInt("end");
                    link.rect = rect(linkJson.getJSONArray("rect"), 0);
                    data.links.add(link);
                }
                // Array position i becomes page i + 1.
                pages.put(i + 1, data);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return pages;
    }

    /**
     * Reads x, y, width and height starting at from and builds left, top, right, bottom; e.g.
     * [0.1, 0.2, 0.3, 0.05] gives (0.1, 0.2, 0.4, 0.25).
     */
    private static RectF rect(JSONArray a, int from) throws Exception {
        float x = (float) a.getDouble(from), y = (float) a.getDouble(from + 1);
        return new RectF(x, y, x + (float) a.getDouble(from + 2), y + (float) a.getDouble(from + 3));
    }
}
