/*
 * Loads an SRT subtitle file for a book off the main thread and hands the parsed cues to a
 * listener on the main thread. doInBackground gets the file from FileUtil by book id and name.
 * parse splits the text into blank-line separated blocks and turns each timed block into a
 * SubtitleItem. onPostExecute reports the list together with the same id and name, so the receiver
 * can tell which request is answered. parse is static and can also be called without a task.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取字幕文件（SRT），出错时交回null
 */
public class SubtitleFileLoadTask extends AsyncTask<Void, Void, ArrayList<SubtitleItem>> {

    public interface SubtitleTaskListener {
        void onSubtitlesLoaded(int bookId, String name, ArrayList<SubtitleItem> subtitles);
    }

    /**
     * Matches a timing line such as "00:01:02,500 --> 00:01:04,000". Groups 1 to 4 hold the start
     * and groups 5 to 8 the end; either a comma or a dot may come before the fraction.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    private final int bookId;
    private final String name;
    private SubtitleTaskListener listener;

    public SubtitleFileLoadTask(int bookId, String name, SubtitleTaskListener listener) {
        this.bookId = bookId;
        this.name = name;
        this.listener = listener;
    }

    public void setListener(SubtitleTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<SubtitleItem> doInBackground(Void... params) {
        // Any failure, such as a missing file or a number too long for an int, is logged and
        // delivered as null. A readable file with no cues gives an empty list instead.
        try {
            return parse(FileUtil.getSubtitleFile(bookId, name));
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    /** 解析SRT文件 */
    public static ArrayList<SubtitleItem> parse(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        ArrayList<SubtitleItem> items = new ArrayList<>();
        // Carriage returns are removed first so files with Windows line endings split too. A
        // separating blank line may contain spaces.
        for (String block : text.replace("\r", "").split("\n\\s*\n")) {
            Matcher m = TIMES.matcher(block);
            // A block with no timing line, such as stray text, is skipped rather than failing the
            // whole file.
            if (!m.find())
                continue;
            SubtitleItem item = new SubtitleItem();
            item.start = millis(m, 1);
            item.end = millis(m, 5);
            // The text is everything after the timing match, trimmed. The cue number before the
            // match is dropped, and text spread over several lines keeps its newlines.
            item.text = block.substring(m.end()).trim();
            items.add(item);
        }
        return items;
    }

    /**
     * Example with groups "00","01","02","500": ((0*60+1)*60+2)*1000+500 = 62500 ms. The fraction
     * is added as written, so it is taken as milliseconds.
     */
    private static int millis(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    @Override
    protected void onPostExecute(ArrayList<SubtitleItem> subtitles) {
        // setListener can replace or clear the listener before the task ends; when it is null the
        // result is dropped.
        if (listener != null)
            listener.onSubtitlesLoaded(bookId, name, subtitles);
    }
}
