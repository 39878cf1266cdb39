/*
 * Draws a translucent rectangle over each hotspot it is given, in screen coordinates. setRects
 * copies the list and asks for a redraw, and clear empties it the same way.
 */
package com.bravano.vvportal.viewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 标出当前页上的热区（屏幕坐标）
 */
public class LinkHighlightView extends View {
    private final List<RectF> rects = new ArrayList<>();
    private final Paint paint = new Paint();

    public LinkHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 60 out of 255 keeps the page underneath readable.
        paint.setColor(Color.argb(60, 0, 120, 255));
    }

    public void setRects(List<RectF> rects) {
        this.rects.clear();
        this.rects.addAll(rects);
        invalidate();
    }

    /**
     * Returns the internal list itself; changes made through it are not drawn until something else
     * invalidates the view.
     */
    public List<RectF> getRects() {
        return rects;
    }

    public void clear() {
        setRects(new ArrayList<RectF>());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (RectF r : rects) canvas.drawRect(r, paint);
    }
}
