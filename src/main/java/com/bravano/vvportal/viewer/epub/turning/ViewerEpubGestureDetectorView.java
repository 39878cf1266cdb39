/*
 * Wraps the pager, passing every touch on to it unchanged while also feeding a GestureDetector
 * that reports taps, flings and raw events to one GestureListener. A tap is first offered to the
 * listener as a possible link or image hit; only when that returns false does its horizontal third
 * choose the previous page, the next page or the center action.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 包住翻页器的手势层：触摸照常交给翻页器，另外识别点按（左右三分之一翻页，中间开关菜单）和快滑
 */
public class ViewerEpubGestureDetectorView extends RelativeLayout {
    private GestureListener listener;
    private final GestureDetector detector;

    public interface GestureListener {
        void onPrevPage();

        void onNextPage();

        void onCenterTap();

        void onFlingStart(float startY, float endY);

        void onMotionEvent(MotionEvent event);

        /** 坐标为占本视图宽高的比例；返回true表示点中了页内的链接或图片 */
        boolean onTouchStartAt(float x, float y);

        boolean onTouchEndAt(float x, float y);
    }

    public ViewerEpubGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The hit result is ignored here; returning true keeps the detector tracking the
                // gesture so the tap can still be reported.
                listener.onTouchStartAt(e.getX() / getWidth(), e.getY() / getHeight());
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Coordinates are fractions of this view: x 450 on a 900-px view is 0.5.
                if (listener.onTouchEndAt(e.getX() / getWidth(), e.getY() / getHeight()))
                    return true;
                // With width 900, x below 300 goes back, above 600 goes forward, and 300..600 is
                // the center.
                if (e.getX() < getWidth() / 3f)
                    listener.onPrevPage();
                else if (e.getX() > getWidth() * 2 / 3f)
                    listener.onNextPage();
                else
                    listener.onCenterTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // When e1 is null the fling is reported as starting where it ended.
                listener.onFlingStart(e1 == null ? e2.getY() : e1.getY(), e2.getY());
                return false;
            }
        });
    }

    public void setViewerEpubGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a listener the detector is skipped entirely.
        if (listener != null) {
            listener.onMotionEvent(ev);
            detector.onTouchEvent(ev);
        }
        // With a listener set, this view claims every gesture even when no child consumed it, so
        // later moves and the release keep arriving here.
        return super.dispatchTouchEvent(ev) || listener != null;
    }
}
