/*
 * Toolbar fragment that shows the title, the page counter, bookmark highlighting and a downloaded
 * label, and forwards button taps to the host BookActivity, which must implement ToolBarListener.
 * The bookmark and download flags live in fields and the visibility flag lives in the shared
 * PdfState. Setters called before onCreateView therefore only store state, and refresh applies it
 * once the views exist. The search button toggles a SearchFragment kept under a fixed tag in the
 * fragment manager. The menu button opens a ViewerMenuFragment dialog.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.ecnup.afIkuh2.R;

/**
 * 阅读工具栏：返回、搜索、菜单、书签，下方翻页和页码。视图建好前的调用先记下状态。
 */
public class ToolBarFragment extends Fragment implements View.OnClickListener {

    public interface ToolBarListener {
        void onPreviousPage();

        void onNextPage();

        void onExitClick();

        void onBookmarkClick();
    }

    /**
     * Null until onCreateView; refresh treats it as the sign that the views exist.
     */
    private View root;
    private TextView pageText;
    private View bookmarkButton;
    private View downloadedView;
    private boolean bookmarked;
    private boolean downloaded;

    public static ToolBarFragment newInstance() {
        return new ToolBarFragment();
    }

    private PdfState state() {
        return ((BookActivity) getActivity()).bookState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.viewer_tool_bar, container, false);
        pageText = (TextView) root.findViewById(R.id.tv_tool_bar_page);
        bookmarkButton = root.findViewById(R.id.btn_tool_bar_bookmark);
        downloadedView = root.findViewById(R.id.tv_tool_bar_downloaded);
        ((TextView) root.findViewById(R.id.tv_tool_bar_title)).setText(state().book != null ? state().book.name : "");
        for (int id : new int[]{R.id.btn_tool_bar_exit, R.id.btn_tool_bar_search, R.id.btn_tool_bar_menu,
                R.id.btn_tool_bar_bookmark, R.id.btn_tool_bar_prev, R.id.btn_tool_bar_next}) {
            root.findViewById(id).setOnClickListener(this);
        }
        refresh();
        return root;
    }

    @Override
    public void onClick(View v) {
        // Throws ClassCastException if the host activity does not implement ToolBarListener.
        ToolBarListener listener = (ToolBarListener) getActivity();
        int id = v.getId();
        if (id == R.id.btn_tool_bar_exit) {
            listener.onExitClick();
        } else if (id == R.id.btn_tool_bar_bookmark) {
            listener.onBookmarkClick();
        } else if (id == R.id.btn_tool_bar_prev) {
            listener.onPreviousPage();
        } else if (id == R.id.btn_tool_bar_next) {
            listener.onNextPage();
        } else if (id == R.id.btn_tool_bar_menu) {
            ViewerMenuFragment.newInstance().show(getFragmentManager(), "tag_frag_viewer_menu");
        } else if (id == R.id.btn_tool_bar_search) {
            // Toggles search: with no search bar attached it opens an empty one, otherwise it
            // clears the results and removes the bar.
            if (searchFragment() == null) showSearch(null);
            else clearSearch();
        }
    }

    private SearchFragment searchFragment() {
        // Looked up by tag on every call rather than kept in a field, so it also finds a fragment
        // the system restored.
        return (SearchFragment) getFragmentManager().findFragmentByTag("tag_frag_viewer_search");
    }

    /** 打开搜索栏，keyword 不为空时马上搜索 */
    public void showSearch(String keyword) {
        SearchFragment fragment = searchFragment();
        // If a bar already exists, the keyword runs in that fragment instead of adding a second
        // one.
        if (fragment != null) {
            fragment.search(keyword);
        } else {
            // The commit is asynchronous, so searchFragment() can still return null right after
            // this call.
            getFragmentManager().beginTransaction()
                    .add(R.id.fl_tool_bar_search, SearchFragment.newInstance(keyword), "tag_frag_viewer_search").commit();
        }
        // Opening search always forces the toolbar visible.
        setVisible(true);
    }

    public void clearSearch() {
        SearchFragment fragment = searchFragment();
        if (fragment != null) {
            // Results are cleared before removal so that highlights do not outlast the search bar.
            fragment.clearResults();
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    public void refresh() {
        if (root == null) return;
        PdfState s = state();
        // For example, currentPage 3 and pageCount 10 are passed as the two arguments of the
        // pdf_page_number format string.
        pageText.setText(getString(R.string.pdf_page_number, s.currentPage, s.pageCount));
        bookmarkButton.setBackgroundResource(bookmarked ? R.color.pdf_bookmark_on : R.color.pdf_tool_bar_button);
        downloadedView.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the toolbar's layout space.
        root.setVisibility(s.toolBarVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /** 重新加载后页数可能变了 */
    public void onBookReload() {
        refresh();
    }

    public void onPageChanged() {
        refresh();
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
        refresh();
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        refresh();
    }

    public void toggle() {
        // The flag flipped here is stored in PdfState, so it survives this fragment's view being
        // rebuilt.
        setVisible(!state().toolBarVisible);
    }

    public void hide() {
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        state().toolBarVisible = visible;
        refresh();
    }
}
