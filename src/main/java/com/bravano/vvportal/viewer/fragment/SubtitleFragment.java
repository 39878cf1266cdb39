/*
 * Shows an audio lesson's transcript as a list with one row per timeline sentence, and marks the
 * sentence being played. onCreateView must run before setData, clear or highlight, because they
 * use the views and adapter it creates. setData fills the rows from AudioFile.timeline, show and
 * clear switch the list's visibility, and highlight checks one row and scrolls to it.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.viewer.audio.AudioFile;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.ecnup.afIkuh2.R;

/**
 * 多媒体课程第1页：音频课时的文稿，播放到的句子高亮
 */
public class SubtitleFragment extends Fragment {
    private TextView titleView;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_subtitle, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_subtitle_title);
        listView = (ListView) view.findViewById(R.id.lv_subtitle);
        // The activated row layout is what makes a checked row look highlighted when highlight
        // calls setItemChecked.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1);
        listView.setAdapter(adapter);
        return view;
    }

    public void setData(AudioFile audioFile, String title) {
        titleView.setText(title);
        adapter.clear();
        // Rows follow timeline order, so a sentence's timeline position is the index highlight
        // expects.
        for (SubtitleItem item : audioFile.timeline)
            adapter.add(item.text);
    }

    public void show() {
        listView.setVisibility(View.VISIBLE);
    }

    /** 清空并隐藏文稿 */
    public void clear() {
        titleView.setText("");
        adapter.clear();
        listView.clearChoices();
        // INVISIBLE keeps the list's space in the layout, unlike GONE.
        listView.setVisibility(View.INVISIBLE);
    }

    /** 高亮第index句并滚动到它，-1时不高亮 */
    public void highlight(int index) {
        if (index < 0) {
            listView.clearChoices();
            // Lays the list out again so the cleared check state is redrawn.
            listView.requestLayout();
            return;
        }
        listView.setItemChecked(index, true);
        // Brings the checked sentence into view with an animated scroll.
        listView.smoothScrollToPosition(index);
    }
}
