/*
 * Singleton that lays out EPUB chapters as pages. The loader calls setBook from a background
 * thread and the UI queries it, so every entry point is synchronized. Chapters are laid out lazily
 * by pages() from the current state, and reset drops those layouts. Two numberings exist: slots
 * count pages across the loaded window first..last, while book page numbers count across every
 * readable chapter. computePageCount limits both when trial reading is on. init must run before
 * anything lays out pages, and setPosition must run before window queries return anything.
 */
package com.bravano.vvportal.viewer.epub.paging;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.epub.EpubDataLoader;
import com.bravano.vvportal.viewer.epub.entity.PagePosition;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 把各章正文按屏幕、边距和字号分页。
 * 页位号（从1开始）只在已装入的章节窗口内编号，翻页器按页位号显示；全书页码要等各章预排完。
 */
public class EpubPaginator {
    /**
     * One shared instance, so the book stays loaded across activities until release or the next
     * setBook.
     */
    private static final EpubPaginator instance = new EpubPaginator();

    /** 一章：zip内路径、正文和按当前排版算出的各页起点 */
    public static class Chapter {
        final String path;
        final Spanned text;
        /**
         * Character offset of the first character of each page. It is null until pages() lays out
         * the chapter, and reset sets it back to null.
         */
        int[] pageStarts;

        public Chapter(String path, Spanned text) {
            this.path = path;
            this.text = text;
        }
    }

    /**
     * Set by init. Layout size, font, trial count and cache path are all read from it.
     */
    private EpubViewerState state;
    private final List<Chapter> chapters = new ArrayList<>();
    /** 目录项 {标题, zip内路径(可带#锚点)} */
    private final List<String[]> toc = new ArrayList<>();
    /** 试读限制 */
    private boolean limited;
    /** 已装入的章节窗口 first..last，first 为 0 时为空 */
    private int first;
    private int last;

    public static EpubPaginator getInstance() {
        return instance;
    }

    public synchronized void init(EpubViewerState state) {
        this.state = state;
        // The starting trial flag comes from the state. applyLayout can change it later.
        this.limited = state.needsRefresh;
    }

    public synchronized void setBook(List<Chapter> chapters, List<String[]> toc) {
        this.chapters.clear();
        this.chapters.addAll(chapters);
        this.toc.clear();
        this.toc.addAll(toc);
        // A new book invalidates any window built over the old chapters.
        first = last = 0;
    }

    /**
     * Unlike reset, this drops the book text and contents too, not just the layouts.
     */
    public synchronized void release() {
        chapters.clear();
        toc.clear();
        first = last = 0;
    }

    /** 丢掉各章的分页和窗口，下次按当前设置重排 */
    public synchronized void reset() {
        for (Chapter c : chapters)
            c.pageStarts = null;
        first = last = 0;
    }

    /** 可读章节数：试读时只到试读章节 */
    public synchronized int computePageCount() {
        // Example: in trial mode with trialPageCount 3 and 10 chapters, only 3 chapters are
        // readable.
        return limited ? Math.min(state.trialPageCount, chapters.size()) : chapters.size();
    }

    /** 把状态里的章节限制在可读范围内 */
    public synchronized void setChapter(int chapter) {
        // The chapter is clamped to 1..readable count: 0 becomes 1, and 15 becomes 10 with 10
        // readable chapters. If nothing is readable, the result is still 1.
        state.chapterIndex = Math.max(1, Math.min(chapter, computePageCount()));
    }

    /** 按新的试读限制重新排版并装入position附近的章节 */
    public synchronized void applyLayout(boolean limited, boolean altLayout, PagePosition position, int size) {
        this.limited = limited;
        // reset sets first to 0, so setPosition builds a fresh window instead of merging with the
        // old one.
        reset();
        setPosition(position, size);
    }

    public synchronized void preloadChapter(int chapter) {
        // Checks against all chapters rather than the trial limit, and only forces the chapter's
        // layout.
        if (chapter >= 1 && chapter <= chapters.size())
            pages(chapter);
    }

    /** 章内进度(0..1)所在的页 */
    public synchronized PagePosition locate(int chapter, float progress) {
        if (chapter < 1 || chapter > computePageCount())
            return new PagePosition(0, 0, 0);
        int n = pages(chapter).length;
        // Progress maps to a page by rounding up: 0.45 of 10 pages gives page 5, and 0 gives 0,
        // which is clamped to page 1.
        int page = (int) Math.ceil(progress * n);
        return new PagePosition(chapter, Math.max(1, Math.min(page, n)), n);
    }

    /**
     * 装入position所在章及前后共size章；窗口只扩不缩，所以已有页位号不变时页数也不变。
     * 返回窗口是否变了
     */
    public synchronized boolean setPosition(PagePosition position, int size) {
        // An empty position, or one beyond the readable chapters, leaves the window as it is.
        if (position.isEmpty() || position.chapter > computePageCount())
            return false;
        // Example: chapter 5 with size 3 gives 4..6. If the window already covers 2..4, the merge
        // gives 2..6. Because the union spans min..max, chapters in between are always included.
        int from = Math.max(1, position.chapter - size / 2);
        int to = Math.min(computePageCount(), position.chapter + size / 2);
        if (first > 0) {
            from = Math.min(from, first);
            to = Math.max(to, last);
        }
        // Returning false lets the caller skip a refresh when nothing was added.
        if (from == first && to == last)
            return false;
        first = from;
        last = to;
        return true;
    }

    /** 窗口内的页数（翻页器的页位数） */
    public synchronized int getWindowPageCount() {
        int n = 0;
        // Lays out every chapter in the window. The c > 0 test makes an empty window (first 0)
        // count as 0 pages.
        for (int c = first; c > 0 && c <= last; c++)
            n += pages(c).length;
        return n;
    }

    public synchronized PagePosition positionAt(int slot) {
        // Walks the window, subtracting each chapter's page count. For a window 4..6 with 10, 8
        // and 12 pages, slot 15 is chapter 5, page 5. A slot below 1 or past the end gives the
        // empty position.
        for (int c = first; c > 0 && c <= last && slot >= 1; c++) {
            int n = pages(c).length;
            if (slot <= n)
                return new PagePosition(c, slot, n);
            slot -= n;
        }
        return new PagePosition(0, 0, 0);
    }

    /** 位置的页位号，不在窗口内时为0 */
    public synchronized int pageOf(PagePosition position) {
        // The inverse of positionAt: chapter 5, page 5 in a window starting at 4 with 10 pages
        // gives slot 5 + 10 = 15.
        if (!isValid(position))
            return 0;
        int slot = position.page;
        for (int c = first; c < position.chapter; c++)
            slot += pages(c).length;
        return slot;
    }

    public synchronized boolean isValid(PagePosition position) {
        // Also lays out the position's chapter, to check that the page number is within that
        // chapter's page count.
        return !position.isEmpty() && position.chapter >= first && position.chapter <= last && first > 0
                && position.page >= 1 && position.page <= pages(position.chapter).length;
    }

    /** 全书页数（需要各章都已排版） */
    public synchronized int getTotalPages() {
        // Lays out every readable chapter, so it can be slow on a large book the first time.
        int n = 0;
        for (int c = 1; c <= computePageCount(); c++)
            n += pages(c).length;
        return n;
    }

    /** 位置在全书的页码（从1开始） */
    public synchronized int indexOf(PagePosition position) {
        // No range check: the page is added to the page counts of all earlier chapters, whatever
        // the window.
        int n = position.page;
        for (int c = 1; c < position.chapter; c++)
            n += pages(c).length;
        return n;
    }

    /** 全书页码所在的位置，超出时为最后一页 */
    public synchronized PagePosition pageAt(int page) {
        int count = computePageCount();
        for (int c = 1; c <= count; c++) {
            int n = pages(c).length;
            // Past the end, the last readable chapter is returned with its page clamped. With
            // chapters of 10 and 8 pages, page 15 is chapter 2, page 5, and page 30 is chapter 2,
            // page 8. Page 0 or below gives chapter 1, page 1.
            if (page <= n || c == count)
                return new PagePosition(c, Math.max(1, Math.min(page, n)), n);
            page -= n;
        }
        // Reached only when no chapter is readable.
        return new PagePosition(0, 0, 0);
    }

    public synchronized int chapterOf(int page) {
        return pageAt(page).chapter;
    }

    public synchronized PagePosition prevFrom(int chapter) {
        // At chapter 1 this returns the start of chapter 1 again; nextFrom likewise stays at the
        // last readable chapter.
        return locate(Math.max(1, chapter - 1), 0.0F);
    }

    public synchronized PagePosition nextFrom(int chapter) {
        return locate(Math.min(computePageCount(), chapter + 1), 0.0F);
    }

    /** 第index个目录项的位置 */
    public synchronized PagePosition tocEntryLocation(int index) {
        // A contents path that matches no chapter gives chapter 0, and locate returns the empty
        // position for it.
        return locate(chapterOfPath(toc.get(index)[1]), 0.0F);
    }

    public synchronized List<String> getTocTitles() {
        List<String> titles = new ArrayList<>();
        for (String[] item : toc)
            titles.add(item[0]);
        return titles;
    }

    /** 书内链接：跳到所链章节的开头，状态随之改变 */
    public synchronized void loadLink(String href) {
        // A chapter index outside the book falls back to chapter 1. The link is resolved against
        // that chapter's directory.
        int current = state.chapterIndex >= 1 && state.chapterIndex <= chapters.size() ? state.chapterIndex : 1;
        int chapter = chapterOfPath(EpubDataLoader.resolve(EpubDataLoader.parent(chapters.get(current - 1).path), href));
        PagePosition position = locate(chapter, 0.0F);
        // A link to an unknown chapter, or to one past the trial limit, changes nothing. Otherwise
        // the window grows by one chapter on each side of the target.
        if (!position.isEmpty()) {
            state.chapterIndex = chapter;
            state.pageProgress = 0.0F;
            setPosition(position, 3);
        }
    }

    /** 页位上的正文 */
    public synchronized CharSequence pageText(int slot) {
        PagePosition p = positionAt(slot);
        if (p.isEmpty())
            return "";
        Chapter c = chapters.get(p.chapter - 1);
        // A page ends where the next page starts. The last page runs to the end of the text.
        int end = p.page < p.pageCount ? c.pageStarts[p.page] : c.text.length();
        return c.text.subSequence(c.pageStarts[p.page - 1], end);
    }

    /** 页位上第index张图片的缓存文件 */
    public synchronized File imageAt(int slot, int index) {
        CharSequence text = pageText(slot);
        // The index counts only the image spans inside this page's text.
        ImageSpan[] images = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class) : new ImageSpan[0];
        if (index < 0 || index >= images.length)
            return null;
        String path = chapters.get(positionAt(slot).chapter - 1).path;
        // Uses the same resolution as the loader's image getter, so the result names the file that
        // prepare extracted.
        return new File(state.cachePath, EpubDataLoader.resolve(EpubDataLoader.parent(path), images[index].getSource()));
    }

    public static float textSize(EpubViewerState state) {
        // Converts the sp font size to pixels.
        return state.fontSize * MyApplication.instance.getResources().getDisplayMetrics().scaledDensity;
    }

    /** 一页正文区的宽：横屏时两页并排 */
    public static int pageWidth(EpubViewerState state) {
        // Example: landscape with a width of 2000 and side borders of 40 gives 1000 - 80 = 920.
        return (state.isLandscape ? state.screenWidth / 2 : state.screenWidth) - 2 * state.borderLeftRight;
    }

    /**
     * The anchor after '#' is dropped before matching. The result is a 1-based chapter number, or
     * 0 when no chapter has that path.
     */
    private int chapterOfPath(String path) {
        int hash = path.indexOf('#');
        String file = hash < 0 ? path : path.substring(0, hash);
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).path.equals(file))
                return i + 1;
        }
        return 0;
    }

    /** 章的各页起点，没有时按当前设置排出：每页放下尽量多的整行，至少一行 */
    private int[] pages(int chapter) {
        Chapter c = chapters.get(chapter - 1);
        if (c.pageStarts == null) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize(state));
            // The width is clamped to at least 1 so tiny screens or wide borders can't produce a
            // zero or negative layout width.
            StaticLayout layout = StaticLayout.Builder.obtain(c.text, 0, c.text.length(), paint, Math.max(1, pageWidth(state)))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0, state.lineSpacing).setIncludePad(true).build();
            // The height, unlike the width, is not halved in landscape.
            int height = state.screenHeight - 2 * state.borderTopBottom;
            List<Integer> starts = new ArrayList<>();
            int line = 0;
            while (line < layout.getLineCount()) {
                starts.add(layout.getLineStart(line));
                // A page takes its first line unconditionally, then every following line whose
                // bottom fits within the page height of that line's top. With height 1000 and 50
                // px lines, a page holds 20 lines, and a line taller than the page still gets a
                // page of its own.
                int bottom = layout.getLineTop(line) + height;
                line++;
                while (line < layout.getLineCount() && layout.getLineBottom(line) <= bottom)
                    line++;
            }
            c.pageStarts = new int[starts.size()];
            for (int i = 0; i < starts.size(); i++)
                c.pageStarts[i] = starts.get(i);
        }
        return c.pageStarts;
    }
}
