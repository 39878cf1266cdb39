/*
 * Starts a new SaveProgressTask on EpubActivity and stores it in saveTask, replacing any earlier
 * reference held there.
 */
package com.bravano.vvportal.viewer.activity;

/**
 * 翻页停下500毫秒后：保存阅读进度，再按所在页刷新书签开关
 */
class PendingUpdateRunnable implements Runnable {
    private final EpubActivity activity;

    PendingUpdateRunnable(EpubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 依次执行，后一次的进度不会被先前较慢的保存盖掉
        activity.saveTask = activity.new SaveProgressTask();
        activity.saveTask.execute();
    }
}
