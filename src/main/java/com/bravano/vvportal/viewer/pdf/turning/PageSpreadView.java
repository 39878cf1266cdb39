/*
 * View that lays out one or two page images side by side inside the page area, each with a red
 * bookmark tab near its top-right corner. Images are decoded from page_N.jpg files under the book
 * path and downsampled to roughly the slot width. Each slot's loaded flag makes later loadImages
 * calls skip it, so callers can simply call again after downloads. linkAt maps a point to a slot,
 * and then to fractions of that page's size, for PageData hit testing.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.state.PdfState;

import java.io.File;

/**
 * 一项中的一页或两页（左右并排）的图片和书签角标，大小为页面区域
 */
public class PageSpreadView extends FrameLayout {
    private final PdfState state;
    private final int[] pages;
    /**
     * The arrays always have two slots; only the first pages.length of them are filled.
     */
    private final ImageView[] images = new ImageView[2];
    private final View[] marks = new View[2];
    private final boolean[] loaded = new boolean[2];

    public PageSpreadView(Context context, PdfState state, int[] pages, boolean twoPages) {
        super(context);
        this.state = state;
        // A single-page item keeps only the first page, even if more were passed.
        this.pages = twoPages ? pages : new int[]{pages[0]};
        int w = (int) (twoPages ? state.pageWidth / 2 : state.pageWidth);
        // The tab is a tenth of the slot width wide and twice that tall; a 500 px slot gives a
        // 50x100 tab.
        int markSize = w / 10;
        for (int i = 0; i < this.pages.length; i++) {
            images[i] = new ImageView(context);
            images[i].setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams lp = new LayoutParams(w, (int) state.pageHeight);
            lp.leftMargin = i * w;
            addView(images[i], lp);
            marks[i] = new View(context);
            marks[i].setBackgroundColor(Color.rgb(220, 40, 40));
            marks[i].setVisibility(INVISIBLE);
            LayoutParams mlp = new LayoutParams(markSize, markSize * 2);
            // The tab starts two tab widths left of the slot's right edge; for slot 1 with w=500
            // and markSize=50, that is 1000-100=900.
            mlp.leftMargin = (i + 1) * w - markSize * 2;
            addView(marks[i], mlp);
        }
        loadImages();
    }

    public int[] getPages() {
        return pages;
    }

    /** 加载还没显示出来的页面图片（文件可能还在下载） */
    public void loadImages() {
        for (int i = 0; i < pages.length; i++) {
            File file = new File(state.bookPath, "page_" + pages[i] + ".jpg");
            // Page numbers outside 1..pageCount and files not yet present are skipped without
            // being marked loaded, so a later call retries them.
            if (loaded[i] || pages[i] < 1 || pages[i] > state.pageCount || !file.exists()) continue;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Integer ratio of image width to slot width; 2000 px into 500 px gives 4. The
            // Math.max calls guard against a zero width and against ratios below 1.
            options.inSampleSize = Math.max(1, options.outWidth / Math.max(images[i].getLayoutParams().width, 1));
            options.inJustDecodeBounds = false;
            images[i].setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
            images[i].setBackgroundColor(Color.WHITE);
            loaded[i] = true;
        }
    }

    public void showBookmark(int page, boolean show) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) marks[i].setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    public boolean isBookmarkShown(int page) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) return marks[i].getVisibility() == VISIBLE;
        }
        return false;
    }

    /** (x, y) 是本视图内未缩放的坐标；点中热区时返回 {页码, 热区}，否则 null */
    public Object[] linkAt(float x, float y) {
        float w = state.pageWidth / pages.length;
        int i = (int) (x / w);
        // Rejects points left of or above the view, past the last slot, below the page, or on a
        // slot with no real page.
        if (x < 0 || y < 0 || i >= pages.length || y > state.pageHeight || pages[i] < 1) return null;
        // The position is passed as fractions of the page: x=750 with w=500 lands in slot 1 and
        // gives (750-500)/500=0.5.
        PageData.Link link = PageData.get(state.bookPath, pages[i]).linkAt((x - i * w) / w, y / state.pageHeight);
        return link == null ? null : new Object[]{pages[i], link};
    }
}
