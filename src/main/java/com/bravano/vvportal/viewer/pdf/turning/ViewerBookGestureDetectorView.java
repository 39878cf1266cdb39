/*
 * Container that sees every touch before its children and feeds it to a scale detector and a
 * gesture detector, turning their results into ViewerBookGestureListener calls. While
 * PdfState.zoomMode is set or a pinch is under way, events stop here and never reach the pager
 * beneath; otherwise they are also dispatched to the children as usual. setBookState must be
 * called before touches arrive once a listener is set, because dispatch reads zoomMode from the
 * state.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.pdf.state.PdfState;

/**
 * 包住翻页和放大视图，识别点击、双击、捏合和放大后的拖动；其余触摸照常交给翻页
 */
public class ViewerBookGestureDetectorView extends RelativeLayout {

    public interface ViewerBookGestureListener {
        void onSingleTap();

        void onTouchDown(float pivotX, float pivotY);

        void onScroll(float distanceX, float distanceY);

        void onScaleBegin(float x, float y);

        /** zoom 是这一步的缩放倍数，(focusX, focusY) 是缩放中心 */
        void onScale(float zoom, float focusX, float focusY);

        void onScaleEnd();

        void onDoubleTap(float x, float y);

        void onDoubleTapEnd();

        void onTouch(MotionEvent e);

        /** 点在热区上时处理并返回 true */
        boolean onClickArea(float x, float y);
    }

    private ViewerBookGestureListener listener;
    private PdfState bookState;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * True between onScaleBegin and onScaleEnd; it blocks scrolling and keeps events from the
     * pager during a pinch.
     */
    private boolean scaling;
    /**
     * Reset on each down so that onTouchDown fires once per drag.
     */
    private boolean dragging;

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragging = false;
                // Returning true from onDown is needed for the detector to report later scroll and
                // tap events.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only after the double-tap timeout, so a double tap never also triggers
                // this; a link hit takes precedence over the plain single tap.
                if (!listener.onClickArea(e.getX(), e.getY())) listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // The double-tap gesture ends on its final up event, which is where the zoom
                // fragment decides whether to leave zoom mode.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) listener.onDoubleTapEnd();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // 开始拖动时算按下（隐藏工具栏），点击不算
                if (!dragging) {
                    dragging = true;
                    // Reports the point where the drag started, not the current point.
                    listener.onTouchDown(e1.getX(), e1.getY());
                }
                if (bookState.zoomMode && !scaling) listener.onScroll(distanceX, distanceY);
                // The return value only matters to the detector; scroll distances are forwarded
                // only in zoom mode.
                return bookState.zoomMode;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                listener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                listener.onScaleEnd();
            }
        });
    }

    public void setViewerBookGestureListener(ViewerBookGestureListener listener) {
        this.listener = listener;
    }

    public void setBookState(PdfState bookState) {
        this.bookState = bookState;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener == null) return super.dispatchTouchEvent(ev);
        // Down events reach the listener before either detector sees them.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) listener.onTouch(ev);
        // The scale detector runs first, so scaling is already set when the gesture detector's
        // scroll callback checks it.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // 放大时触摸只给放大视图（经监听），不给翻页
        if (bookState.zoomMode || scaling) return true;
        super.dispatchTouchEvent(ev);
        // Always reports the event as handled, even if no child consumed it.
        return true;
    }
}
