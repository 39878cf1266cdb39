/*
 * Shows a dialog with a row of tab buttons over one content area. Each button swaps its own
 * fragment into the area through the child fragment manager.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ecnup.afIkuh2.R;

/**
 * 菜单：缩略图、书签、搜索结果三页
 */
public class ViewerMenuFragment extends DialogFragment {
    public static ViewerMenuFragment newInstance() {
        return new ViewerMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(getActivity());
        root.addView(tabs);
        FrameLayout content = new FrameLayout(getActivity());
        content.setId(R.id.fl_viewer_menu_content);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fresh set of tab fragments is made every time the view is created, and each button
        // keeps its own instance.
        addTab(tabs, R.string.pdf_thumbnails, new ThumbnailFragment());
        addTab(tabs, R.string.pdf_bookmarks, new BookmarkFragment());
        addTab(tabs, R.string.pdf_search_results, new SearchListFragment());
        // The first view shows thumbnails. After recreation the child fragment manager restores
        // the fragment that was showing, so nothing is added.
        if (savedInstanceState == null) show(new ThumbnailFragment());
        return root;
    }

    private void addTab(LinearLayout tabs, int text, final Fragment fragment) {
        Button tab = new Button(getActivity());
        tab.setText(text);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(fragment);
            }
        });
        tabs.addView(tab);
    }

    private void show(Fragment fragment) {
        // replace removes whatever the content area held, so only one tab's list exists at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_viewer_menu_content, fragment).commit();
    }
}
