/*
 * Mirrors the ViewPager around its vertical axis when the book reads right to left, so the page
 * order and swipe direction run the other way; setBookState must be called again whenever that
 * state changes.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.bravano.vvportal.viewer.epub.state.EpubViewerState;

/**
 * EPUB翻页器：从右往左读时整体镜像，向右滑为下一页（各页正文在EpubPageFragment里再镜像回来）
 */
public class ViewerEpubPager extends ViewPager {

    public ViewerEpubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(EpubViewerState state) {
        setRotationY(state.isRightToLeft ? 180 : 0);
    }
}
