/*
 * Converts between 1-based page numbers and pager items, and works out where the page area sits on
 * screen. isSingle decides whether an item holds one page or a two-page spread. pageToItem and
 * itemToPages both use that decision as opposite mappings. getDisplayPages maps and clamps a page,
 * then chains the two mappings, so a caller gets the {left, right} pair for any page. isPageShown
 * tests a page against such a pair. computePageArea reads the screen size and orientation from
 * ScreenMetricsUtil on every call, so its result follows rotation.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.util.DisplayMetrics;

import com.bravano.vvportal.device.ScreenMetricsUtil;

/**
 * 页码（从1开始）与翻页项的换算。竖屏，或横屏且页面本身是跨页（isDoublePage）时一项一页；
 * 否则横屏一项两页：pageLayout 0 时封面单独在右（{0,1},{2,3}...），1 时 {1,2},{3,4}...
 */
public class PageUtil {

    private static boolean isSingle(boolean isLandscape, boolean isDoublePage) {
        return !isLandscape || isDoublePage;
    }

    /** {左页, 右页}，0 表示该位置没有页 */
    public static int[] itemToPages(boolean isLandscape, boolean isDoublePage, int pageLayout, int item) {
        // In single mode item n holds page n+1 alone, so item 0 is page 1 and the right slot is
        // always empty.
        if (isSingle(isLandscape, isDoublePage)) return new int[]{item + 1, 0};
        // For item 1, layout 0 gives {2,3} and layout 1 gives {3,4}. For item 0, layout 0 gives
        // {0,1}: an empty left slot beside the cover. The right page can exceed the page count;
        // getDisplayPages trims it.
        return pageLayout == 0 ? new int[]{2 * item, 2 * item + 1} : new int[]{2 * item + 1, 2 * item + 2};
    }

    public static int pageToItem(boolean isLandscape, boolean isDoublePage, int pageLayout, int pageCount, int page) {
        if (isSingle(isLandscape, isDoublePage)) return Math.max(page - 1, 0);
        // Layout 0 uses page/2, so page 1 gives item 0, pages 2 and 3 give item 1, and page 4
        // gives item 2. Layout 1 uses (page-1)/2, so pages 1 and 2 give item 0. Pages below 1 fall
        // to item 0.
        return pageLayout == 0 ? page / 2 : Math.max(page - 1, 0) / 2;
    }

    /** page 所在项的 {左页, 右页}；超过 pageCount 的右页为 0 */
    public static int[] getDisplayPages(boolean isLandscape, boolean isDoublePage, int pageLayout, int pageCount, int page, int[] pageMapping) {
        // When pageMapping is given, it is indexed by page-1 and its value replaces the page. A
        // page outside the mapping's range passes through unchanged.
        if (pageMapping != null && page >= 1 && page <= pageMapping.length) page = pageMapping[page - 1];
        // Clamping comes after mapping, so a mapped value is also forced into 1..pageCount.
        page = Math.min(Math.max(page, 1), pageCount);
        int[] pages = itemToPages(isLandscape, isDoublePage, pageLayout, pageToItem(isLandscape, isDoublePage, pageLayout, pageCount, page));
        // The left page is never above the requested page, so only the right page can overflow.
        // Example: landscape, layout 0, 4 pages, page 4 gives item 2, then {4,5}, and 5 is trimmed
        // to 0.
        if (pages[1] > pageCount) pages[1] = 0;
        return pages;
    }

    public static boolean isPageShown(boolean isLandscape, boolean isDoublePage, int leftPage, int rightPage, int page) {
        // 0 marks an empty slot, so a page of 0 never matches. The right slot counts only in
        // two-page mode: (true,false,2,3,3) is true, but in portrait page 3 would match only a
        // left slot of 3.
        return page > 0 && (page == leftPage || (!isSingle(isLandscape, isDoublePage) && page == rightPage));
    }

    public static boolean isValidPage(boolean isLandscape, boolean isDoublePage, int pageLayout, int pageCount, int page) {
        // Only page and pageCount decide the result; the orientation and layout arguments don't
        // affect it.
        return page >= 1 && page <= pageCount;
    }

    /** 试读时 pageCount 已是可读页数，之外的页不能读 */
    public static boolean isPageAccessible(boolean isLandscape, boolean isDoublePage, int pageLayout, int pageCount, int page, boolean limited) {
        // Returns the same answer as isValidPage for every input, whatever limited is.
        return isValidPage(isLandscape, isDoublePage, pageLayout, pageCount, page);
    }

    /** 页面在屏幕上居中显示的区域 {left, top, width, height, 屏幕宽}；横屏时按两页并排计算 */
    public static float[] computePageArea(float originalWidth, float originalHeight) {
        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        float w = dm.widthPixels, h = dm.heightPixels;
        // A page size of zero or less falls back to the screen size, so the scale comes out as 1
        // in portrait.
        float ow = originalWidth > 0 ? originalWidth : w, oh = originalHeight > 0 ? originalHeight : h;
        // Doubling the width in landscape makes two pages fit side by side, so the returned width
        // covers the whole spread.
        if (ScreenMetricsUtil.isLandscape()) ow *= 2;
        // The smaller ratio keeps the whole page on screen. Example: a 1280x800 landscape screen
        // with a 600x800 page gives a 1200x800 spread and a scale of min(1.067, 1) = 1. The area
        // is then 1200x800 at left 40, top 0.
        float scale = Math.min(w / ow, h / oh);
        return new float[]{(w - ow * scale) / 2, (h - oh * scale) / 2, ow * scale, oh * scale, w};
    }
}
