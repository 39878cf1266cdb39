/*
 * Background task that finds a lesson's downloaded subtitle file, parses it into an AudioFile and
 * hands the result, or null, to the listener on the main thread. setListener lets a recreated
 * screen receive the result of a task started by the screen before it.
 */
package com.bravano.vvportal.viewer.audio;

import android.os.AsyncTask;

import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.viewer.video.SubtitleFileLoadTask;

import java.io.File;

/**
 * 读取一课已下载的文本（SRT）为AudioFile，读不到时结果为null
 */
public class AudioFetchTask extends AsyncTask<Void, Void, AudioFile> {

    public interface AudioFetchListener {
        void onAudioFetched(int bookId, String fileName, AudioFile audioFile);
    }

    private final int bookId;
    private final String fileName;
    private AudioFetchListener listener;

    public AudioFetchTask(int bookId, String fileName, AudioFetchListener listener) {
        this.bookId = bookId;
        this.fileName = fileName;
        this.listener = listener;
    }

    public void setListener(AudioFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFile doInBackground(Void... params) {
        try {
            File file = FileUtil.getSubtitleFile(bookId, fileName);
            // An empty name, a missing file, no storage or a parse error all end in a null result,
            // and exceptions are logged.
            if (file != null && file.exists()) {
                return new AudioFile(fileName, SubtitleFileLoadTask.parse(file));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(AudioFile audioFile) {
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onAudioFetched(bookId, fileName, audioFile);
        }
    }
}
