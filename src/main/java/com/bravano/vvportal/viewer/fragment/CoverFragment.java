/*
 * Shows a course cover, author and lesson names, filled in by MultimediaActivity through the
 * BackgroundCallback interface. The fragment registers itself as that callback when its view is
 * created and unregisters when the view is destroyed, so callbacks arrive only while the views it
 * writes to exist.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.callback.BackgroundCallback;
import com.ecnup.afIkuh2.R;

/**
 * 多媒体课程第0页：封面、作者、当前与下一课时
 */
public class CoverFragment extends Fragment implements BackgroundCallback {
    /**
     * Held from onCreateView so the callbacks can update the views directly.
     */
    private ImageView coverView;
    private TextView authorView;
    private TextView lessonView;
    private TextView nextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_cover, container, false);
        coverView = (ImageView) view.findViewById(R.id.iv_cover);
        authorView = (TextView) view.findViewById(R.id.tv_cover_author);
        lessonView = (TextView) view.findViewById(R.id.tv_cover_lesson);
        nextView = (TextView) view.findViewById(R.id.tv_cover_next);
        ((MultimediaActivity) getActivity()).setBackgroundCallback(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MultimediaActivity) getActivity()).setBackgroundCallback(null);
    }

    @Override
    public void onPagerShown() {
        getView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPagerHidden() {
        // INVISIBLE rather than GONE keeps the cover's space in the layout while hidden.
        getView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLessonInfoChanged(String author, String lessonName, String nextLessonName) {
        authorView.setText(author);
        lessonView.setText(lessonName);
        // A null next lesson leaves the line empty; otherwise the name is placed into a formatted
        // string resource.
        nextView.setText(nextLessonName == null ? "" : getString(R.string.sts_17008, nextLessonName));
    }

    @Override
    public void onCoverLoaded(Bitmap cover) {
        coverView.setImageBitmap(cover);
    }

    @Override
    public void onDefaultCover(int resId) {
        // Used in place of a loaded bitmap, given a drawable resource id.
        coverView.setImageResource(resId);
    }
}
