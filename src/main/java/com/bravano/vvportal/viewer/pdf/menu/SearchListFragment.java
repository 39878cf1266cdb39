/*
 * Lists the stored search results from the activity's TaskHolder, one row per hit. A tap goes to
 * the hosting activity, which must implement SearchListListener.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.search.model.SearchResult;
import com.ecnup.afIkuh2.R;

import java.util.List;

/**
 * 上次搜索的结果（每个结果一行）
 */
public class SearchListFragment extends PageListFragment {

    public interface SearchListListener {
        void onSearchPageTap(int pageId);
    }

    @Override
    protected void loadPages(BookActivity activity, List<String> lines) {
        for (SearchResult result : activity.getTaskHolder().getResults()) {
            // A page with several hits adds several rows, each carrying the same page number.
            pages.add(result.getPageNo());
            lines.add(getString(R.string.pdf_search_line, result.getPageNo(), result.getText()));
        }
    }

    @Override
    protected void onPageTap(int page) {
        ((SearchListListener) getActivity()).onSearchPageTap(page);
    }
}
