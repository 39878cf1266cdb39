/*
 * Hosts the reader's overlay bars and turns their button taps, settings changes and seek-bar
 * releases into calls on one Listener supplied by the activity. Book, font size and colors are
 * read and written directly on the host EpubActivity's state object, so the fragment only works
 * inside that activity. setListener must be called before any button is tapped or the menu is
 * hidden, since those paths call the listener directly. Methods that touch views do nothing until
 * the view exists.
 */
package com.bravano.vvportal.viewer.epub.toolbar;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravano.vvportal.helper.viewer.ViewerThemeConfig;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuDialog;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.epub.util.WindowColorUtil;
import com.ecnup.afIkuh2.R;

/**
 * EPUB阅读器的工具栏：顶栏（关闭、标题、书签、目录、设置）、设置栏（字号、背景）、底栏（页码、拖动条、上下章）
 */
public class EpubToolBarFragment extends Fragment implements View.OnClickListener {
    /**
     * Receives every user action; it is set once through setListener and never cleared here.
     */
    private Listener listener;

    public interface Listener {
        void onClose();

        void onBookmarkClick();

        void onLinkSelected(String href);

        /** 字号或背景变了，需要重新分页 */
        void onLayoutSettingsChanged();

        void onPrevChapterRequest();

        void onNextChapterRequest();

        /** 工具栏收起 */
        void onDismiss();

        /** 拖动条停在第index页（从0开始） */
        void onSeekToPage(int index);
    }

    public static EpubToolBarFragment create() {
        return new EpubToolBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_epub_tool_bar, container, false);
        // All ten controls share this fragment's onClick, which tells them apart by view id, so a
        // new control needs its id here as well as a branch there.
        int[] buttons = {R.id.btn_epub_close, R.id.tb_epub_bookmark, R.id.btn_epub_menu, R.id.btn_epub_settings, R.id.btn_epub_font_smaller,
                R.id.btn_epub_font_larger, R.id.btn_epub_bg_light, R.id.btn_epub_bg_dark, R.id.btn_epub_prev_chapter, R.id.btn_epub_next_chapter};
        for (int id : buttons)
            view.findViewById(id).setOnClickListener(this);
        SeekBar seekBar = view.findViewById(R.id.sb_epub_pages);
        // The seek bar stays disabled until setSeekRange supplies a range, and reset disables it
        // again, so it can't be dragged over a stale range.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release is reported, so one drag produces one onSeekToPage with the
                // final 0-based progress rather than one call per step.
                listener.onSeekToPage(seekBar.getProgress());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both labels need the view, so they are filled here; the page label shows the paginating
        // text until setPageNumbers replaces it.
        refreshTitle();
        updatePageLabel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 阅读状态重置后：收起工具栏，等重新分页 */
    public void reset() {
        // Hiding goes first so the listener hears onDismiss if the bars were open; the seek bar
        // then waits for a new setSeekRange.
        hideMenu();
        if (getView() != null)
            getView().findViewById(R.id.sb_epub_pages).setEnabled(false);
        updatePageLabel();
    }

    public void refreshMenu() {
        refreshTitle();
    }

    public void refreshTitle() {
        // With no book loaded yet, the title is left as it is.
        EpubViewerState state = ((EpubActivity) getActivity()).state;
        if (getView() != null && state.book != null)
            ((TextView) getView().findViewById(R.id.tv_epub_title)).setText(state.book.name);
    }

    public void setSeekRange(int max, int position) {
        // Progress runs 0..max, so max 99 with position 4 puts the thumb on the fifth of 100
        // steps.
        if (getView() == null)
            return;
        SeekBar seekBar = getView().findViewById(R.id.sb_epub_pages);
        seekBar.setMax(max);
        seekBar.setProgress(position);
        seekBar.setEnabled(true);
    }

    public void setSeekPosition(int position) {
        if (getView() != null)
            ((SeekBar) getView().findViewById(R.id.sb_epub_pages)).setProgress(position);
    }

    public void setBookmarkChecked(boolean checked) {
        if (getView() != null)
            ((ToggleButton) getView().findViewById(R.id.tb_epub_bookmark)).setChecked(checked);
    }

    /** min 为0时只显示一页 */
    public void setPageNumbers(int min, int page, int total) {
        // With min 3, page 4 and total 120 the range label gets all three numbers; with min 0 the
        // single-page label gets only page and total.
        if (getView() != null)
            ((TextView) getView().findViewById(R.id.tv_epub_page_label)).setText(min > 0
                    ? getString(R.string.epub_pages_label, min, page, total) : getString(R.string.epub_page_label, page, total));
    }

    /** 全书分页完成前 */
    public void updatePageLabel() {
        if (getView() != null)
            ((TextView) getView().findViewById(R.id.tv_epub_page_label)).setText(R.string.epub_paginating);
    }

    public void toggleMenu() {
        // Opening shows only the top and bottom bars; the settings panel stays closed until its
        // own button is tapped.
        if (isMenuShown())
            hideMenu();
        else
            setBarsVisibility(View.VISIBLE);
    }

    public void hideMenu() {
        // The guard makes onDismiss fire only on a real change from shown to hidden; the settings
        // panel is closed too, so the next open starts without it.
        if (isMenuShown()) {
            setBarsVisibility(View.GONE);
            getView().findViewById(R.id.ll_epub_settings).setVisibility(View.GONE);
            listener.onDismiss();
        }
    }

    /** 快滑时收起 */
    public void hideBars() {
        hideMenu();
    }

    private boolean isMenuShown() {
        // The top bar alone stands for the menu's state, since setBarsVisibility always switches
        // it together with the bottom bar.
        return getView() != null && getView().findViewById(R.id.ll_epub_top_bar).getVisibility() == View.VISIBLE;
    }

    private void setBarsVisibility(int visibility) {
        if (getView() != null) {
            getView().findViewById(R.id.ll_epub_top_bar).setVisibility(visibility);
            getView().findViewById(R.id.ll_epub_bottom_bar).setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_epub_close) {
            listener.onClose();
        } else if (id == R.id.tb_epub_bookmark) {
            listener.onBookmarkClick();
        } else if (id == R.id.btn_epub_menu) {
            // The bars close first, which also fires onDismiss, before the contents dialog opens.
            hideMenu();
            new EpubMenuDialog().show(getFragmentManager(), "tag_frag_epub_menu");
        } else if (id == R.id.btn_epub_settings) {
            // Flips the settings panel independently of the bars; hideMenu later forces it closed.
            View settings = getView().findViewById(R.id.ll_epub_settings);
            settings.setVisibility(settings.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.btn_epub_font_smaller || id == R.id.btn_epub_font_larger) {
            EpubViewerState state = ((EpubActivity) getActivity()).state;
            // Each tap moves 2 units within 12..32: 30 grows to 32, and 32 stays 32, yet the size
            // is still saved and onLayoutSettingsChanged still fires.
            state.fontSize = Math.max(12, Math.min(32, state.fontSize + (id == R.id.btn_epub_font_larger ? 2 : -2)));
            ViewerThemeConfig.setFontSize(state.fontSize);
            listener.onLayoutSettingsChanged();
        } else if (id == R.id.btn_epub_bg_light || id == R.id.btn_epub_bg_dark) {
            setBackground(id == R.id.btn_epub_bg_dark ? "#000000" : "#FFFFFF");
        } else if (id == R.id.btn_epub_prev_chapter) {
            listener.onPrevChapterRequest();
        } else if (id == R.id.btn_epub_next_chapter) {
            listener.onNextChapterRequest();
        }
    }

    /** 换背景色；黑底用浅一些的字色（与ViewerLoadingActivity相同） */
    private void setBackground(String color) {
        // EpubPageFragment reads textColor and windowColor from this state when it builds a page,
        // so pages show the change once they are built again.
        EpubViewerState state = ((EpubActivity) getActivity()).state;
        state.backgroundColor = color;
        state.textColor = "#000000".equals(color) ? "#666666" : "#333333";
        state.windowColor = Color.parseColor(color);
        WindowColorUtil.setColor(getActivity().getWindow(), state.windowColor);
        ViewerThemeConfig.setBackgroundColor(color);
        listener.onLayoutSettingsChanged();
    }
}
