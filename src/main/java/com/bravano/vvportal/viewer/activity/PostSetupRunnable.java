/*
 * Turns the saved chapter index and page progress into a location through the paginator and jumps
 * to it, unless the activity has already been destroyed.
 */
package com.bravano.vvportal.viewer.activity;

/**
 * 翻页器排好版后再定位一次到保存的页，使各页的书签、页码和工具栏按已建好的页刷新
 */
class PostSetupRunnable implements Runnable {
    private final EpubActivity activity;

    PostSetupRunnable(EpubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isDestroyed())
            activity.goToLocation(activity.paginator.locate(activity.state.chapterIndex, activity.state.pageProgress));
    }
}
