/*
 * Supplies the pager with one EpubPageFragment per spread, building a new fragment whenever the
 * pager asks for a position; the item count is whatever setCount last set.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import com.bravano.vvportal.adapter.pager.PlatformFragmentPagerAdapter;

/**
 * 每个跨页一个EpubPageFragment（android.app.Fragment 版的 FragmentStatePagerAdapter）
 */
public class EpubPagerAdapter extends PlatformFragmentPagerAdapter {
    /**
     * Zero until setCount is called.
     */
    private int count;

    public EpubPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position is the spread number the fragment uses to pick its pages.
        Fragment fragment = EpubPageFragment.create(position);
        transaction().add(container.getId(), fragment);
        return fragment;
    }
}
