/*
 * Zoom view that shows the current pager item as a new PageSpreadView and moves it by scale and
 * translation taken from PdfState, so the zoom level survives the view being rebuilt. Gesture
 * callbacks from the activity adjust zoomScale and the scroll offsets, clamp them to the screen,
 * push them to the view in apply, and report changes back to the activity. The activity is asked
 * to leave zoom whenever a pinch or double tap ends at or below minScale. reset and setPage may
 * run before the view exists; they store the request, and onCreateView replays it.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravano.vvportal.device.ScreenMetricsUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaControlController;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.pdf.util.PageUtil;

/**
 * 放大模式：当前项的页面按 bookState.zoomScale 放大，zoomScrollX/Y 是页面左上角相对屏幕的偏移（取负）
 */
public class ZoomFragment extends Fragment {

    public interface ZoomListener {
        void onZoomExit();

        void onZoomChanged(float zoom, float scrollX, float scrollY);

        void onZoomScrolled(float scrollX, float scrollY);
    }

    private FrameLayout root;
    private PageSpreadView spreadView;
    /**
     * Last requested page; 0 means none, so onCreateView falls back to the state's left page.
     */
    private int page;
    private float pivotX;
    private float pivotY;
    private boolean pendingReset;

    public static ZoomFragment newInstance() {
        return new ZoomFragment();
    }

    private BookActivity activity() {
        return (BookActivity) getActivity();
    }

    private PdfState state() {
        return activity().bookState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(getActivity());
        // Replays a reset requested before the fragment was attached, before setPage builds the
        // view.
        if (pendingReset) {
            pendingReset = false;
            reset();
        }
        setPage(page > 0 ? page : state().leftPage);
        return root;
    }

    /** 显示 page 所在的项 */
    public void setPage(int page) {
        this.page = page;
        if (root == null) return;
        BookActivity a = activity();
        PdfState s = a.bookState;
        // Page numbers below 1 are raised to 1 before being mapped to the item's pages.
        int[] pages = PageUtil.getDisplayPages(a.isLandscape, a.isDoublePage, s.pageLayout, s.pageCount, Math.max(page, 1), s.pageMapping);
        root.removeAllViews();
        spreadView = new PageSpreadView(a, s, pages, a.isLandscape && !a.isDoublePage);
        for (int p : spreadView.getPages()) spreadView.showBookmark(p, s.bookmarks.contains(p));
        root.addView(spreadView, new FrameLayout.LayoutParams((int) s.pageWidth, (int) s.pageHeight));
        // Pivot at the top-left, so scaling grows right and down and the translation alone sets
        // the position.
        spreadView.setPivotX(0);
        spreadView.setPivotY(0);
        apply();
    }

    /** 还没加到界面上时（提交是异步的）等建视图时再还原 */
    public void reset() {
        if (getActivity() == null) {
            pendingReset = true;
            return;
        }
        PdfState s = state();
        s.zoomScale = 1;
        // Unzoomed, the scroll is the negated page-area offset, so apply places the view at
        // pageLeft, pageTop, just as in the pager.
        s.zoomScrollX = -s.pageLeft;
        s.zoomScrollY = -s.pageTop;
        apply();
    }

    private void apply() {
        if (spreadView == null) return;
        PdfState s = state();
        spreadView.setScaleX(s.zoomScale);
        spreadView.setScaleY(s.zoomScale);
        // Scroll offsets are stored negated: a scroll of -40 puts the page 40 px right of the
        // screen edge.
        spreadView.setTranslationX(-s.zoomScrollX);
        spreadView.setTranslationY(-s.zoomScrollY);
    }

    /** 放大后的页面盖不满屏幕时居中，否则不让拖出边界 */
    private float clamp(float scroll, float size, float screen) {
        // Example: a 2000 px page on a 1080 px screen clamps the scroll to 0..920, while an 800 px
        // page gives -140, centring it with 140 px margins.
        return size <= screen ? -(screen - size) / 2 : Math.min(Math.max(scroll, 0), size - screen);
    }

    private void zoomAt(float zoom, float x, float y) {
        PdfState s = state();
        // The new scale is clamped to minScale..maxScale, so pinches past the limits stop there.
        float z = Math.min(Math.max(zoom, s.minScale), s.maxScale);
        // The page point under (x, y) before the change, in unscaled page pixels.
        float px = (x + s.zoomScrollX) / s.zoomScale, py = (y + s.zoomScrollY) / s.zoomScale;
        s.zoomScale = z;
        // Keeps that point under the finger: going from scale 1 to 2 with scroll 0, x=100 gives
        // px=100 and a new scroll of 100.
        scrollTo(px * z - x, py * z - y);
        activity().onZoomChanged(z, s.zoomScrollX, s.zoomScrollY);
    }

    private void scrollTo(float sx, float sy) {
        PdfState s = state();
        DisplayMetrics dm = ScreenMetricsUtil.getDisplayMetrics();
        // Clamped against the full screen size from ScreenMetricsUtil, not against this fragment's
        // size.
        s.zoomScrollX = clamp(sx, s.pageWidth * s.zoomScale, dm.widthPixels);
        s.zoomScrollY = clamp(sy, s.pageHeight * s.zoomScale, dm.heightPixels);
        apply();
    }

    public void updateBookmark(int bookmarkPage, boolean show) {
        if (spreadView != null) spreadView.showBookmark(bookmarkPage, show);
    }

    public void onTouchDown(float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    public void onScroll(float dx, float dy) {
        PdfState s = state();
        scrollTo(s.zoomScrollX + dx, s.zoomScrollY + dy);
        activity().onZoomScrolled(s.zoomScrollX, s.zoomScrollY);
    }

    public void onScaleBegin(float x, float y) {
        onTouchDown(x, y);
    }

    public void onScale(float zoom, float x, float y) {
        zoomAt(state().zoomScale * zoom, x, y);
    }

    public void onScaleEnd() {
        exitIfNotZoomed();
    }

    /** 未放大时放大到两倍，已放大时还原 */
    public void onDoubleTap(float x, float y) {
        // Any zoom above minScale returns to minScale; otherwise the view zooms to 2, which still
        // passes through the clamp in zoomAt.
        zoomAt(state().zoomScale > state().minScale ? state().minScale : 2, x, y);
    }

    public void onDoubleTapEnd() {
        exitIfNotZoomed();
    }

    private void exitIfNotZoomed() {
        // Checked when a gesture ends rather than during it, so a pinch may dip to minScale and
        // come back up without leaving zoom.
        if (state().zoomScale <= state().minScale) activity().onZoomExit();
    }

    public boolean onClickArea(float x, float y) {
        PdfState s = state();
        if (spreadView == null) return false;
        // Converts screen coordinates back to unscaled view coordinates with the same formula
        // zoomAt uses.
        Object[] hit = spreadView.linkAt((x + s.zoomScrollX) / s.zoomScale, (y + s.zoomScrollY) / s.zoomScale);
        return hit != null && MediaControlController.getInstance().onLinkTap((Integer) hit[0], (PageData.Link) hit[1]);
    }
}
