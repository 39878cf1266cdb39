/*
 * Always one lesson page, plus an AudioPlayerFragment page while playerPage is set; fragments are
 * found or added under tags built from the pager id and the position. To change the count, call
 * showPlayerPage or hidePlayerPage and then refresh, which makes the pager ask getItemPosition
 * about each page.
 */
package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.bravano.vvportal.viewer.fragment.AudioPlayerFragment;
import com.bravano.vvportal.viewer.fragment.LessonPageFragment;

/**
 * 音频课程的页面：0 课程页，1 文本播放页（只有带文本的课才有）
 */
public class LessonPagerAdapter extends PlatformFragmentPagerAdapter {

    private boolean playerPage;

    public LessonPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void showPlayerPage() {
        playerPage = true;
    }

    public void hidePlayerPage() {
        playerPage = false;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** 还没有创建时为null */
    public Fragment getFragment(ViewPager pager, int position) {
        return fragmentManager.findFragmentByTag(tag(pager.getId(), position));
    }

    @Override
    public int getCount() {
        return playerPage ? 2 : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = tag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment found by tag is returned as it is, without attach, because the inherited
        // destroyItem removes fragments rather than detaching them.
        if (fragment == null) {
            fragment = position == 0 ? new LessonPageFragment() : new AudioPlayerFragment();
            transaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // While the player page is hidden the AudioPlayerFragment answers POSITION_NONE, so the
        // pager destroys it; every other page keeps its place.
        return object instanceof AudioPlayerFragment && !playerPage ? POSITION_NONE : POSITION_UNCHANGED;
    }

    private static String tag(int viewId, int position) {
        return "lesson_page:" + viewId + ":" + position;
    }
}
