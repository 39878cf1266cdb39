/*
 * Background lookup of the sentence for a playback position, with the result passed to the
 * listener on the main thread.
 */
package com.bravano.vvportal.viewer.audio;

import android.os.AsyncTask;

import com.bravano.vvportal.viewer.video.SubtitleItem;

import java.util.List;

/**
 * 找出播放位置所在的句子：开始时间不晚于位置的最后一句，没有时为-1
 */
public class AudioLoadTask extends AsyncTask<Void, Void, Integer> {

    public interface AudioLoadListener {
        void onSentenceFound(int index);
    }

    private final List<SubtitleItem> timeline;
    private final int position;
    private final AudioLoadListener listener;

    public AudioLoadTask(List<SubtitleItem> timeline, int position, AudioLoadListener listener) {
        this.timeline = timeline;
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int index = -1;
        // Scans in order and stops at the first start past the position, which assumes starts
        // rise: with starts 0, 2000 and 5000, position 3000 gives 1, and a position before the
        // first start gives -1.
        for (int i = 0; i < timeline.size() && timeline.get(i).start <= position; i++) {
            index = i;
        }
        return index;
    }

    @Override
    protected void onPostExecute(Integer index) {
        listener.onSentenceFound(index);
    }
}
