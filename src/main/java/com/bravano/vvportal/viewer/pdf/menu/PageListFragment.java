/*
 * Base for the page lists: onCreateView asks a subclass to fill pages and lines at matching
 * indexes, shows the lines, and maps a tapped row back to its page number. When nothing is loaded,
 * one placeholder row is shown.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.ecnup.afIkuh2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一列页码，点一行跳到那页（书签和搜索结果共用）
 */
abstract class PageListFragment extends Fragment {
    /**
     * Row index to page number; subclasses add exactly one page for each line they add.
     */
    protected final List<Integer> pages = new ArrayList<>();

    protected abstract void loadPages(BookActivity activity, List<String> lines);

    protected abstract void onPageTap(int page);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        List<String> lines = new ArrayList<>();
        // The same fragment instance can build its view again, so old pages are cleared first to
        // keep indexes aligned with the new lines.
        pages.clear();
        loadPages((BookActivity) getActivity(), lines);
        // The placeholder has no matching page, so the tap check ignores it.
        if (lines.isEmpty()) lines.add(getString(R.string.pdf_list_empty));
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows past the end of pages, which means only the placeholder, do nothing.
                if (position < pages.size()) onPageTap(pages.get(position));
            }
        });
        return list;
    }
}
