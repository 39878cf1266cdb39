/*
 * Pager page fragment that builds a PageSpreadView for one pager item, sized and offset to the
 * page area in PdfState. It registers itself with the activity's dispatcher, keyed by the first
 * page of the item. The dispatcher then calls back through PageListener to reload images when they
 * become visible or are downloaded, update bookmark tabs, and handle taps on page links.
 * Registration happens in onCreateView and is removed in onDestroyView, so only fragments with a
 * live view get callbacks.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaControlController;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.pdf.util.PageUtil;

/**
 * 翻页中的一项，按左页号登记到 BookActivity.dispatcher
 */
public class BookPageFragment extends Fragment implements BookActivity.PageListener {
    private PageSpreadView spreadView;
    /**
     * First page number of this item; used both to register and to unregister with the dispatcher,
     * so both calls must see the same value.
     */
    private int key;

    public static BookPageFragment newInstance(int item) {
        // The item index goes through arguments so that it survives the system recreating the
        // fragment.
        BookPageFragment fragment = new BookPageFragment();
        Bundle args = new Bundle();
        args.putInt("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookActivity activity = (BookActivity) getActivity();
        PdfState state = activity.bookState;
        // Pages sit side by side only in landscape when the page images are not already double;
        // this flag must agree with the layout PageUtil uses to map an item to its pages.
        boolean twoPages = activity.isLandscape && !activity.isDoublePage;
        int[] pages = PageUtil.itemToPages(activity.isLandscape, activity.isDoublePage, state.pageLayout, getArguments().getInt("item"));
        key = pages[0];
        FrameLayout root = new FrameLayout(activity);
        spreadView = new PageSpreadView(activity, state, pages, twoPages);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) state.pageWidth, (int) state.pageHeight);
        lp.leftMargin = (int) state.pageLeft;
        lp.topMargin = (int) state.pageTop;
        root.addView(spreadView, lp);
        // Uses the view's own pages, which for a single-page item holds only the first entry.
        for (int page : spreadView.getPages()) {
            spreadView.showBookmark(page, state.bookmarks.contains(page));
        }
        activity.dispatcher.register(key, this);
        return root;
    }

    @Override
    public void onDestroyView() {
        BookActivity activity = (BookActivity) getActivity();
        // Skipped when the activity's dispatcher is already null.
        if (activity.dispatcher != null) activity.dispatcher.unregister(key);
        super.onDestroyView();
    }

    public PageSpreadView getSpreadView() {
        return spreadView;
    }

    @Override
    public void refreshState(boolean visible) {
        // Only visible items decode images; loadImages skips pages already loaded, so repeated
        // calls cost little.
        if (visible) spreadView.loadImages();
    }

    @Override
    public void onBigZipDownloaded() {
        spreadView.loadImages();
    }

    @Override
    public boolean onTap(float x, float y) {
        PdfState state = ((BookActivity) getActivity()).bookState;
        // The tap point is shifted by the page area's left and top offsets into the spread view's
        // own coordinates.
        Object[] hit = spreadView.linkAt(x - state.pageLeft, y - state.pageTop);
        // A tap counts as handled only if a link was hit and the media controller accepts it.
        return hit != null && MediaControlController.getInstance().onLinkTap((Integer) hit[0], (PageData.Link) hit[1]);
    }

    @Override
    public void updateBookmark(int bookmarkPage, boolean show) {
        spreadView.showBookmark(bookmarkPage, show);
    }

    @Override
    public void onPageDownloaded() {
        spreadView.loadImages();
    }
}
