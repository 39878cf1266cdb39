/*
 * Menu dialog with a contents button and a bookmarks button. Each button swaps its list into a
 * child container through the child fragment manager, so the pages belong to the dialog. On first
 * creation the contents list is shown. On recreation the child manager restores whichever page was
 * showing, so the initial replace is skipped.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.afIkuh2.R;

/**
 * 目录和书签菜单，选中一项后由EpubActivity关闭并跳转
 */
public class EpubMenuDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_epub_menu, container, false);
        view.findViewById(R.id.btn_epub_menu_contents).setOnClickListener(v -> show(new EpubMenuListFragment()));
        view.findViewById(R.id.btn_epub_menu_bookmarks).setOnClickListener(v -> show(new EpubMenuPageFragment()));
        if (savedInstanceState == null)
            show(new EpubMenuListFragment());
        return view;
    }

    private void show(Fragment page) {
        getChildFragmentManager().beginTransaction().replace(R.id.fl_epub_menu_content, page).commit();
    }
}
