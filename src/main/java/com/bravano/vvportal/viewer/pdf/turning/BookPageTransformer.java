/*
 * ViewPager transformer that keeps the incoming page still beneath the outgoing one. It reports
 * the moving edge for shadow drawing, and the end of a turn, to an optional listener.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果：下一页停在原处，当前页从上面滑走，阴影跟着翻动的边
 */
public class BookPageTransformer implements ViewPager.PageTransformer {

    public interface TransformListener {
        /** translation 是翻动页右边缘的位置 */
        void onPageShadowSwipe(View v, float translation);

        void onPageTurnEnd();
    }

    private TransformListener listener;

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        // A page at a position between 0 and 1 would slide in from the right; translating it by
        // -width*position cancels that. For example, position 0.3 on a 1000 px page translates by
        // -300, so the page stays put.
        if (position > 0 && position < 1) {
            page.setTranslationX(-width * position);
        } else {
            page.setTranslationX(0);
        }
        if (listener == null) return;
        if (position < 0 && position > -1) {
            // This is the right edge of the outgoing page: position -0.25 with width 1000 gives
            // 750.
            listener.onPageShadowSwipe(page, width * (1 + position));
        } else if (position == 0) {
            // Fires each time a page reports exactly position 0, that is, when a turn settles.
            listener.onPageTurnEnd();
        }
    }
}
