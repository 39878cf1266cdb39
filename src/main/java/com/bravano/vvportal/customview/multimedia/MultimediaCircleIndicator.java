/*
 * Draws two white circles centred in the view, filling the one at currentPage and outlining the
 * other; setCurrentPage redraws.
 */
package com.bravano.vvportal.customview.multimedia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 课程页面（封面、文稿）的圆点指示器，当前页为实心
 */
public class MultimediaCircleIndicator extends View {
    private static final int PAGE_COUNT = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentPage;

    public MultimediaCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius leaves 2 pixels for the 2-pixel stroke; centres are 1.5 heights apart and the
        // pair is centred. Width 100 and height 20 give radius 8, step 30 and centres at 35 and
        // 65. A page outside 0..1 leaves both circles outlined.
        float r = getHeight() / 2f - 2;
        float step = getHeight() * 1.5f;
        float x = (getWidth() - step * (PAGE_COUNT - 1)) / 2f;
        for (int i = 0; i < PAGE_COUNT; i++) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}
