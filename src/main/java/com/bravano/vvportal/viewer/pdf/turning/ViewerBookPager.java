/*
 * ViewPager that ignores swipes while disabled or while the shared PdfState is in zoom mode; with
 * no state set, only the enabled flag counts.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.pdf.state.PdfState;

/**
 * 翻页的 ViewPager：禁用时或放大模式中不响应滑动
 */
public class ViewerBookPager extends ViewPager {
    private PdfState bookState;

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(PdfState bookState) {
        this.bookState = bookState;
    }

    private boolean canSwipe() {
        return isEnabled() && (bookState == null || !bookState.zoomMode);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting means the superclass never sees the event while swiping is blocked, so
        // it starts no drag.
        return canSwipe() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onTouchEvent(ev);
    }
}
