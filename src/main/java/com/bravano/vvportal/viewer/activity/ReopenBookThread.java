/*
 * Background thread that reloads page data from the book path, unless noLoading is set, and then
 * posts reloadCurrentPage to the main thread. The destroyed check runs on the main thread just
 * before the screen work, because the activity may close while the reload is running.
 */
package com.bravano.vvportal.viewer.activity;

import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.state.PdfState;

/**
 * 当前页附近的页下载完后：在后台重读书籍目录里的页面数据，再重做当前页的页面工作
 */
class ReopenBookThread extends Thread {
    private final BookActivity activity;
    private final PdfState state;
    private final boolean noLoading;

    ReopenBookThread(BookActivity activity, PdfState state, boolean noLoading) {
        this.activity = activity;
        this.state = state;
        this.noLoading = noLoading;
    }

    @Override
    public void run() {
        if (!noLoading) PageData.reload(state.bookPath);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) activity.reloadCurrentPage();
            }
        });
    }
}
