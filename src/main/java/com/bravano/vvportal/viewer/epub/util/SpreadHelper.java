/*
 * Converts between pager positions (spreads) and page slot numbers; for slots 1..total the two
 * methods undo each other.
 */
package com.bravano.vvportal.viewer.epub.util;

/**
 * 翻页器的一项（跨页）与页位号的换算。竖屏一项一页；横屏一项两页，第一项只有第1页。
 * 从右往左翻时顺序不变，由ViewerEpubPager镜像显示。
 */
public class SpreadHelper {

    /** 跨页上的两个页位号 {前一页, 后一页}，小于1为空位 */
    public static int[] getPageIndices(boolean isLandscape, boolean isRightToLeft, int spread) {
        if (!isLandscape)
            return new int[]{spread + 1, 0};
        // Spread 0 gives {0, 1}, spread 3 gives {6, 7}.
        return new int[]{spread * 2, spread * 2 + 1};
    }

    /** 页位所在的跨页，页位限在 1..total 内 */
    public static int getSpreadIndex(boolean isLandscape, boolean isRightToLeft, int total, int page) {
        page = Math.max(1, Math.min(page, total));
        // Page 7 gives spread 3 in landscape and 6 in portrait; out-of-range pages are clamped
        // first, so page 0 maps like page 1.
        return isLandscape ? page / 2 : page - 1;
    }
}
