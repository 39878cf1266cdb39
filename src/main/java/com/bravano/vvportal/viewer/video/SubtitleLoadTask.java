/*
 * Finds, off the main thread, the cue that covers a playback position and reports it, or null, to
 * the listener on the main thread. The constructor copies the list, so the search sees the cues as
 * they were when the task was created.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * 找出播放位置上的那条字幕，没有时为null
 */
public class SubtitleLoadTask extends AsyncTask<Void, Void, SubtitleItem> {

    public interface SubtitleLoadListener {
        void onSubtitleFound(SubtitleItem item);
    }

    private final ArrayList<SubtitleItem> subtitles;
    private final int position;
    private final SubtitleLoadListener listener;

    public SubtitleLoadTask(ArrayList<SubtitleItem> subtitles, int position, SubtitleLoadListener listener) {
        // 复制一份：界面换课时会清空它自己的列表
        this.subtitles = subtitles == null ? null : new ArrayList<>(subtitles);
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected SubtitleItem doInBackground(Void... params) {
        if (subtitles != null) {
            for (SubtitleItem item : subtitles) {
                // The start is inclusive and the end exclusive: a 1000–2000 cue matches 1000 and
                // 1999 but not 2000. When cues overlap, the first one in the list wins.
                if (item.start <= position && position < item.end)
                    return item;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(SubtitleItem item) {
        // The listener is called with null as well, and it must not be null itself.
        listener.onSubtitleFound(item);
    }
}
