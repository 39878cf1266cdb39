/*
 * Displays the current lesson title and a hint about the next lesson; both setters write straight
 * into views held between onCreateView and onDestroyView, so text given while no view exists is
 * not kept.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.afIkuh2.R;

/**
 * 音频课程的课程页：本课标题和下一课提示
 */
public class LessonPageFragment extends Fragment {

    private TextView titleView;
    private TextView nextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_page, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_lesson_page_title);
        nextView = (TextView) view.findViewById(R.id.tv_lesson_page_next);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later setters see that the view is gone instead of writing to detached views.
        titleView = null;
        nextView = null;
    }

    public void setNextHint(String hint) {
        // A hint given with no view is dropped silently, whereas showLesson reports that case.
        if (nextView != null) {
            nextView.setText(hint);
        }
    }

    /** 视图还没有创建时返回false */
    public boolean showLesson(String title) {
        if (titleView == null) {
            // false tells the caller the title was not shown and must be sent again once the view
            // exists.
            return false;
        }
        titleView.setText(title);
        return true;
    }
}
