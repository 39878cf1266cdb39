/*
 * Lists the text of each timeline item of an AudioFile and highlights the row at currentIndex. The
 * file comes from setAudioFile or, failing that, from the host ContentAudioActivity when the view
 * is made. The highlight index is kept while no view exists, and refresh applies it again.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.audio.AudioFile;
import com.bravano.vvportal.viewer.video.SubtitleItem;
import com.ecnup.afIkuh2.R;

/**
 * 音频课程的文本页：本课的句子，播放到的一句高亮
 */
public class AudioPlayerFragment extends Fragment {

    private ListView listView;
    private AudioFile audioFile;
    /**
     * -1 means nothing is highlighted; the value survives view destruction.
     */
    private int currentIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_audio_player, container, false);
        if (audioFile == null) {
            // A file set earlier through setAudioFile takes precedence.
            audioFile = ((ContentAudioActivity) getActivity()).audioFile;
        }
        refresh();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    public void setAudioFile(AudioFile audioFile) {
        this.audioFile = audioFile;
        // The list is not rebuilt here; refresh must be called for the new text to show.
        currentIndex = -1;
    }

    public void refresh() {
        if (listView == null) {
            return;
        }
        // A new adapter each time, so refresh fully replaces the rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1);
        if (audioFile != null) {
            for (SubtitleItem item : audioFile.timeline) {
                adapter.add(item.text);
            }
        }
        listView.setAdapter(adapter);
        // Applies the stored highlight to the new rows.
        setCurrentIndex(currentIndex);
    }

    /** index为-1时不高亮 */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        if (listView == null) {
            return;
        }
        if (index < 0) {
            listView.clearChoices();
            // Layout is requested so the rows drop their activated look once the choices are
            // cleared.
            listView.requestLayout();
        } else if (index < listView.getCount()) {
            listView.setItemChecked(index, true);
            listView.setSelection(index);
        }
    }
}
