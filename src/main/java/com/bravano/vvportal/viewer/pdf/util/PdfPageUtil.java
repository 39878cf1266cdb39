/*
 * Decides whether a page position may be shown, using only the 1..total range; orientation,
 * direction and the trial flag don't change the answer.
 */
package com.bravano.vvportal.viewer.pdf.util;

/**
 * 页位是否可显示
 */
public class PdfPageUtil {

    /** 页位在 1..total 内；试读时不可读的页已不在total内 */
    public static boolean isPageVisible(boolean isLandscape, boolean isDoublePage, boolean leftToRight, int total, int page, boolean limited) {
        return page >= 1 && page <= total;
    }
}
