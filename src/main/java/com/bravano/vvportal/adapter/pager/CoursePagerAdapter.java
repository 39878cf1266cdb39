/*
 * Two fixed pages, a CoverFragment at 0 and a SubtitleFragment at 1, kept in the FragmentManager
 * under tags built from the pager's id and the position. Pages leaving the pager are detached, not
 * removed, so their fragments and state stay in the manager and are reattached when the pager
 * returns to them.
 */
package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.bravano.vvportal.viewer.fragment.CoverFragment;
import com.bravano.vvportal.viewer.fragment.SubtitleFragment;

/**
 * 多媒体课程的两页：0 封面，1 文稿。页面是平台Fragment，按"容器id:页号"的tag找回
 */
public class CoursePagerAdapter extends PlatformFragmentPagerAdapter {

    public CoursePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * The container id in the tag keeps the pages of different pagers apart; page 1 in a pager
     * with id 7 gets "course_page:7:1".
     */
    private static String tag(int viewId, int position) {
        return "course_page:" + viewId + ":" + position;
    }

    /** 该页的Fragment，还没建立时返回null */
    public Fragment getFragment(ViewPager pager, int position) {
        return fragmentManager.findFragmentByTag(tag(pager.getId(), position));
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag(container.getId(), position));
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = position == 0 ? new CoverFragment() : new SubtitleFragment();
            transaction().add(container.getId(), fragment, tag(container.getId(), position));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }
}
