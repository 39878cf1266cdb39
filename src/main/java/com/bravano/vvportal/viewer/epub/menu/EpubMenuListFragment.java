/*
 * Contents list whose rows are EpubPaginator's contents titles in order, so a clicked row index
 * equals the contents index that tocEntryLocation expects. The host activity must implement
 * MenuCallback; otherwise the cast in the click handler throws.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;

/**
 * 目录列表
 */
public class EpubMenuListFragment extends ListFragment {

    public interface MenuCallback {
        /** 选中第index个目录项 */
        void onTocItemSelected(int index);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, EpubPaginator.getInstance().getTocTitles()));
    }

    /**
     * The row position is passed unchanged as the contents index.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MenuCallback) getActivity()).onTocItemSelected(position);
    }
}
