/*
 * Posted once the pager exists; it moves the pager to bookState's current page as read at run
 * time.
 */
package com.bravano.vvportal.viewer.activity;

/**
 * 翻页控件建好后把它翻到 bookState 的当前页
 */
class PagerInitTask implements Runnable {
    private final BookActivity activity;

    PagerInitTask(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.goToPage(activity.bookState.currentPage);
    }
}
