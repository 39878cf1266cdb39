package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果：下一页不动，当前页被翻走盖在上面（setPageTransformer(true, ..)）
 */
public class PdfTurningTransformer implements ViewPager.PageTransformer {
    private TurnListener listener;

    public interface TurnListener {
        /** 正在翻走的页及其位移 */
        void onPageTranslate(View page, float dx);

        void onTurnFinished();
    }

    public void setTurnListener(TurnListener listener) {
        this.listener = listener;
    }

    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        page.setTranslationX(position > 0 && position < 1 ? -position * width : 0);
        if (listener == null)
            return;
        if (position > -1 && position < 0)
            listener.onPageTranslate(page, position * width);
        else if (position == 0)
            listener.onTurnFinished();
    }
}
