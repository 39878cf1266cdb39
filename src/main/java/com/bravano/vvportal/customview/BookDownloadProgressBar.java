/*
 * Draws a full-size background rectangle, then a progress rectangle from the left edge covering
 * progress percent of the width, redrawing on every change.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 书籍下载进度条（0..100）
 */
public class BookDownloadProgressBar extends View {
    private final Paint bgPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int progress;

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBgProgressColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setDefProgress(int progress) {
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // Values are clamped to 0..100; 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        // A width of 200 at progress 30 fills 200 * 30 / 100 = 60 pixels.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
    }
}
