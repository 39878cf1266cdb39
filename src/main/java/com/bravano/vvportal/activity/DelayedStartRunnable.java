/*
 * Wraps WelcomeActivity.openMainActivity as a Runnable so it can be scheduled; running it opens
 * the main screen.
 */
package com.bravano.vvportal.activity;

/**
 * 闪屏等待结束后打开主页
 */
class DelayedStartRunnable implements Runnable {
    private final WelcomeActivity activity;

    DelayedStartRunnable(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openMainActivity();
    }
}
