/*
 * Viewer settings and reading position for an EPUB book, building on ViewerConfig. prepare must
 * run after the book path, cache path, colour, screen size, borders, trial count and canReadAll
 * are set. It empties the cache, extracts every manifest image into it, works out the trial flag
 * and the readable chapter count, and derives the window colour, page margin and user id.
 * EpubDataLoader and EpubPaginator then read these fields to load and lay out the book.
 */
package com.bravano.vvportal.viewer.epub.state;

import android.graphics.Color;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.helper.course.BookCacheCleaner;
import com.bravano.vvportal.viewer.ViewerConfig;
import com.bravano.vvportal.viewer.epub.EpubDataLoader;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * EPUB阅读器的状态，由ViewerLoadingActivity填写后交给EpubActivity
 */
public class EpubViewerState extends ViewerConfig {
    public List<Bookmark> bookmarks = new ArrayList<>();
    /** 当前章节（从1开始） */
    public int chapterIndex;
    /** 章内阅读进度 0..1 */
    public float pageProgress;
    /** 试读章节数 */
    public int trialPageCount;
    /** 字号（sp） */
    public int fontSize;
    /** 行距倍数 */
    public float lineSpacing;
    public String backgroundColor;
    public String textColor;
    /** EPUB文件 */
    public String bookPath;
    /** 解出图片等资源的缓存目录 */
    public String cachePath;
    public String cacheName = "cache";
    public boolean isLandscape;
    public int screenWidth;
    public int screenHeight;
    public int borderTopBottom;
    public int borderLeftRight;
    public int windowColor;
    public int pageMargin;
    /** 可读章节数 */
    public int pageCount;
    public int userId;
    /** 试读限制中，权限变化后需重新排版 */
    public boolean needsRefresh;
    public boolean syncPending;
    public boolean ignorePageEvent;
    public boolean isPaged;
    public boolean isAltLayout;

    /**
     * 打开书籍文件，数出章节，把图片解到缓存目录；在尺寸、边距和路径都填好后调用
     */
    public void prepare() throws IOException, XmlPullParserException {
        File cache = new File(cachePath);
        // The cache is emptied first, then refilled from this book's images.
        BookCacheCleaner.getInstance().clearCache(cachePath);
        try (ZipFile zip = new ZipFile(bookPath)) {
            EpubDataLoader.Opf opf = EpubDataLoader.readOpf(zip);
            for (String path : opf.images) {
                ZipEntry entry = zip.getEntry(path);
                File out = new File(cache, path);
                // Skips manifest images missing from the zip, and any whose canonical output path
                // does not start with the cache directory's canonical path.
                if (entry == null || !out.getCanonicalPath().startsWith(cache.getCanonicalPath()))
                    continue;
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
            }
            // canReadAll comes from ViewerConfig. Without full access, the readable chapters stop
            // at the trial count.
            needsRefresh = !canReadAll;
            pageCount = needsRefresh ? Math.min(trialPageCount, opf.spine.size()) : opf.spine.size();
        }
        // Color.parseColor throws on an unrecognised string. That happens after the images have
        // already been extracted.
        windowColor = Color.parseColor(backgroundColor);
        pageMargin = borderTopBottom;
        // Becomes -1 when no user config is present.
        userId = MyApplication.instance.userConfig != null ? MyApplication.instance.userConfig.userId : -1;
    }
}
