/*
 * Runs the delayed page work on BookActivity once paging stops: an optional dispatcher refresh of
 * the left page, then the bookmark, search highlight, zoom and page media updates, and a save of
 * the current page only when the page really changed.
 */
package com.bravano.vvportal.viewer.activity;

import com.bravano.vvportal.data.dao.BookDataCache;

/**
 * 翻页停下 500 ms 后的工作：加载当前项的页面、书签、搜索标记、放大页、页面媒体，记下阅读页
 */
class PageChangeTask implements Runnable {
    private final BookActivity activity;
    private final boolean noLoading;
    private final boolean pageChanged;

    PageChangeTask(BookActivity activity, boolean noLoading, boolean pageChanged) {
        this.activity = activity;
        this.noLoading = noLoading;
        this.pageChanged = pageChanged;
    }

    @Override
    public void run() {
        if (!noLoading) {
            // noLoading skips only this dispatcher refresh; the steps after it always run.
            activity.dispatcher.refreshState(activity.bookState.leftPage, true);
        }
        activity.refreshBookmarkState();
        activity.drawSearchHighlights();
        activity.syncZoomPage();
        activity.mediaController.showPageMedia();
        if (pageChanged) {
            BookDataCache.getInstance().saveLastPage(activity.bookState.bookId, activity.bookState.currentPage);
        }
    }
}
