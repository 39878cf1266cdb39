/*
 * Posted to the main thread to show a short toast for one string resource, with the loading
 * activity as its context.
 */
package com.bravano.vvportal.viewer.activity;

import android.widget.Toast;

/**
 * 在界面线程中提示一条消息
 */
class ShowMessageTask implements Runnable {
    private final ViewerLoadingActivity activity;
    private final int resId;

    ShowMessageTask(ViewerLoadingActivity activity, int resId) {
        this.activity = activity;
        this.resId = resId;
    }

    @Override
    public void run() {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }
}
