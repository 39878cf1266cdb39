/*
 * Counts started screens so the app can tell foreground from background. Each start must be
 * matched by exactly one stop. The count is only read and changed while holding the instance lock.
 */
package com.bravano.vvportal.data.session;

/**
 * 记录前台界面数，为0时应用在后台
 */
public class LifecycleTracker {
    private static final LifecycleTracker instance = new LifecycleTracker();

    private int startedCount;

    public static LifecycleTracker getInstance() {
        return instance;
    }

    public synchronized void onActivityStart() {
        startedCount++;
    }

    public synchronized void onActivityStop() {
        startedCount--;
    }

    public synchronized boolean isInForeground() {
        return startedCount > 0;
    }
}
