/*
 * Bookmark list built from the hosting EpubActivity's state. Each row shows the chapter and the
 * excerpt. A click turns the stored scaled position back into a 0..1 progress and passes it to the
 * activity, which must also implement PageEventListener or the cast throws.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.Bookmark;
import com.ecnup.afIkuh2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签列表
 */
public class EpubMenuPageFragment extends ListFragment {
    /**
     * A copy of the state's list taken when the view is created, so row indexes stay aligned with
     * clicks even if the state's list changes later.
     */
    private List<Bookmark> bookmarks;

    public interface PageEventListener {
        /** 跳到chapter章内progress（0..1）处 */
        void onBookmarkSelected(int chapter, float progress);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bookmarks = new ArrayList<>(((EpubActivity) getActivity()).state.bookmarks);
        List<String> labels = new ArrayList<>();
        for (Bookmark b : bookmarks)
            labels.add(getString(R.string.epub_bookmark_label, b.chapter, b.text));
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        // Shown by the list when there are no bookmarks.
        setEmptyText(getString(R.string.epub_no_bookmarks));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is stored as progress times 100000: 45000 becomes a progress of 0.45.
        Bookmark b = bookmarks.get(position);
        ((PageEventListener) getActivity()).onBookmarkSelected(b.chapter, b.position / 100000.0F);
    }
}
