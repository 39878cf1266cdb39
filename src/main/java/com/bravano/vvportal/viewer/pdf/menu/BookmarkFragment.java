/*
 * Lists the current book's bookmarks as page rows, sorted ascending. A tap goes to the hosting
 * activity, which must implement BookmarkListener.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.ecnup.afIkuh2.R;

import java.util.Collections;
import java.util.List;

/**
 * 书签列表
 */
public class BookmarkFragment extends PageListFragment {

    public interface BookmarkListener {
        void onBookmarkPageTap(int pageId);
    }

    @Override
    protected void loadPages(BookActivity activity, List<String> lines) {
        pages.addAll(activity.bookState.bookmarks);
        // Sorting happens before the lines are built, so each line has the same index as its page,
        // which PageListFragment relies on when a row is tapped.
        Collections.sort(pages);
        for (int page : pages) lines.add(getString(R.string.pdf_page, page));
    }

    @Override
    protected void onPageTap(int page) {
        ((BookmarkListener) getActivity()).onBookmarkPageTap(page);
    }
}
