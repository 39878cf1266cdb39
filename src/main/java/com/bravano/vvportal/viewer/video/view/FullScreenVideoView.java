/*
 * A VideoView that sends every touch through a GestureDetector, reports confirmed single taps to
 * one listener and reports size changes to another. Both listener slots use the same interface but
 * are set separately, so one object can fill both roles or each can be a different object.
 */
package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * 全屏播放的视频：单击交给监听者，尺寸变化（视频大小确定后）也通知它
 */
public class FullScreenVideoView extends VideoView {

    /**
     * onSubtitleTap and onSubtitleLongTap have empty defaults, so implementers need only the first
     * two methods; this view never calls them.
     */
    public interface FullScreenGestureListener {
        void onSingleTap();

        void onVideoSizeChanged();

        default void onSubtitleTap() {
        }

        default void onSubtitleLongTap() {
        }
    }

    private FullScreenGestureListener gestureListener;
    private FullScreenGestureListener sizeListener;
    private final GestureDetector detector;

    public FullScreenVideoView(Context context) {
        this(context, null);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureListener != null)
                    gestureListener.onSingleTap();
                return true;
            }
        });
    }

    public void setGestureListener(FullScreenGestureListener listener) {
        gestureListener = listener;
    }

    public void setVideoSizeChangeListener(FullScreenGestureListener listener) {
        sizeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes every touch in place of VideoView's own touch handling.
        return detector.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // This runs after each layout size change, and the listener is called only after super has
        // recorded the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null)
            sizeListener.onVideoSizeChanged();
    }
}
