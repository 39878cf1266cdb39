/*
 * Pager adapter whose item count is set from outside and whose items are BookPageFragments tagged
 * by position in the fragment manager; a fragment already found under a position's tag is reused.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import com.bravano.vvportal.adapter.pager.PlatformFragmentPagerAdapter;

/**
 * 每一项是一个 BookPageFragment（android.app.Fragment）
 */
public class BookPagerAdapter extends PlatformFragmentPagerAdapter {
    private int count;

    public BookPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setCount(int count) {
        // notifyDataSetChanged makes the pager read the new count, for example after a reload
        // changes the page total.
        this.count = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag ties a position to its fragment; the findFragmentByTag lookup depends on this
        // exact format.
        String tag = "tag_frag_viewer_page_" + position;
        // 重建后系统恢复的同一项直接用
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = BookPageFragment.newInstance(position);
            // Added through the transaction supplied by the base adapter rather than committed
            // here.
            transaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }
}
