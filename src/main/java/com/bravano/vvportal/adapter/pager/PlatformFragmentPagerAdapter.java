/*
 * Base for pagers whose pages are platform fragments: every add, attach, detach or remove during
 * one pager update goes into a single lazily begun transaction, which finishUpdate commits and
 * runs at once.
 */
package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 页面为平台Fragment（android.app.Fragment）的PagerAdapter：一次更新中的增删在同一事务里提交
 */
public abstract class PlatformFragmentPagerAdapter extends PagerAdapter {
    protected final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    protected PlatformFragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    protected FragmentTransaction transaction() {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Allowing state loss lets an update commit even after the activity saved its state;
            // executePendingTransactions makes the fragments' views exist before isViewFromObject
            // compares them.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
