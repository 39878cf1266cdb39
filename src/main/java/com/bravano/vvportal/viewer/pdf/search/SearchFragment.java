/*
 * Runs a keyword search over the book's page words and shows the hits as a list. The results are
 * kept in the activity's TaskHolder, so they survive this view and also feed SearchListFragment.
 * After each search the activity redraws the current page to mark hits, and tapping a result
 * records it as the focus and asks the activity to go to that page. Clearing the field or tapping
 * clear empties the results and notifies the activity. The hosting activity must be a BookActivity
 * that implements SearchListener.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.TaskHolder;
import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.search.model.SearchResult;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.ecnup.afIkuh2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 搜索栏：输入关键词，列出可读页中的结果，点一个跳过去
 */
public class SearchFragment extends Fragment implements CustomSearchView.SearchTextListener {

    public interface SearchListener {
        void onSearchCleared();

        void onSearchResultClick(int flatPage);

        /** 重做当前页的页面工作（不重新加载），画出新的搜索标记 */
        void reloadCurrentPage();
    }

    private CustomSearchView searchView;
    private ArrayAdapter<String> adapter;
    private final List<String> lines = new ArrayList<>();

    public static SearchFragment newInstance(String keyword) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    /** 在 1..pageCount 页中找 keyword（不分大小写），结果放进 holder */
    public static void find(PdfState state, TaskHolder holder, String keyword) {
        // Old results are dropped first, so the holder only ever holds hits for this keyword.
        holder.clearResults();
        // Matching is a case-folded substring test per word. Example: "cat" finds "Catalog" and
        // "concat". Results come in page order, then word order. An empty keyword would match
        // every word, which is why search() returns early on it.
        String key = keyword.toLowerCase(Locale.ROOT);
        for (int page = 1; page <= state.pageCount; page++) {
            List<PageData.Word> words = PageData.get(state.bookPath, page).words;
            for (int i = 0; i < words.size(); i++) {
                if (words.get(i).text.toLowerCase(Locale.ROOT).contains(key)) {
                    // The word index i and its rectangle are stored, so the page can mark that
                    // exact word.
                    holder.addResult(new SearchResult(page, i, words.get(i).text), words.get(i).rect);
                }
            }
        }
    }

    private BookActivity activity() {
        return (BookActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.viewer_search, container, false);
        searchView = (CustomSearchView) root.findViewById(R.id.et_search_keyword);
        searchView.setSearchTextListener(this);
        root.findViewById(R.id.btn_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchView.getText().toString());
            }
        });
        ListView list = (ListView) root.findViewById(R.id.lv_search_results);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<SearchResult> results = activity().getTaskHolder().getResults();
                // The "empty" row has no result behind it, so a tap on it is ignored.
                if (position >= results.size()) return;
                SearchResult result = results.get(position);
                activity().getTaskHolder().setFocusResult(result);
                ((SearchListener) getActivity()).onSearchResultClick(result.getPageNo());
            }
        });
        // Arguments come from newInstance. The initial search runs only on first creation; after
        // recreation the list is rebuilt from the results TaskHolder still holds.
        String keyword = getArguments().getString("keyword");
        if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
            searchView.setText(keyword);
            search(keyword);
        } else {
            showResults();
        }
        return root;
    }

    public void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) return;
        // Text is set only when it differs, so searching from the field does not rewrite it.
        if (searchView != null && !keyword.equals(searchView.getText().toString())) searchView.setText(keyword);
        // Order matters: the results are stored before the list and the page are redrawn from
        // them.
        find(activity().bookState, activity().getTaskHolder(), keyword);
        showResults();
        ((SearchListener) getActivity()).reloadCurrentPage();
    }

    private void showResults() {
        if (adapter == null) return;
        lines.clear();
        for (SearchResult r : activity().getTaskHolder().getResults()) {
            lines.add(getString(R.string.pdf_search_line, r.getPageNo(), r.getText()));
        }
        // The "empty" row appears only when something was typed, so an empty field shows an empty
        // list.
        if (lines.isEmpty() && searchView.length() > 0) lines.add(getString(R.string.pdf_list_empty));
        adapter.notifyDataSetChanged();
    }

    public void clearResults() {
        activity().getTaskHolder().clearResults();
        showResults();
        ((SearchListener) getActivity()).onSearchCleared();
    }

    /** 退出阅读时：清掉结果和输入 */
    public void release() {
        // Only the listener is detached; the field text stays in the view.
        activity().getTaskHolder().clearResults();
        if (searchView != null) searchView.setSearchTextListener(null);
    }

    @Override
    public void onClearClick() {
        clearResults();
    }

    @Override
    public void onSearchTextChanged() {
        // Emptying the field clears results just as the clear button does; any other edit waits
        // for the go button.
        if (searchView.length() == 0) clearResults();
    }
}
