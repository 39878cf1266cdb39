/*
 * Events for the course cover page: the pager shown or hidden, new lesson text, and a loaded or
 * default cover.
 */
package com.bravano.vvportal.viewer.callback;

import android.graphics.Bitmap;

/**
 * 多媒体课程封面页：封面图、课时信息、页面显示与隐藏
 */
public interface BackgroundCallback {
    void onPagerShown();

    void onPagerHidden();

    void onLessonInfoChanged(String author, String lessonName, String nextLessonName);

    void onCoverLoaded(Bitmap cover);

    void onDefaultCover(int resId);
}
