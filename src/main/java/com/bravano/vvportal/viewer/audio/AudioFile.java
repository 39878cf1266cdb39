/*
 * Pairs a text file's server path with its timed sentences; the list is kept by reference, so it
 * stays changeable and shared.
 */
package com.bravano.vvportal.viewer.audio;

import com.bravano.vvportal.viewer.video.SubtitleItem;

import java.util.ArrayList;

/**
 * 一课的文本：按时间排列的句子
 */
public class AudioFile {
    /** 文本文件在书籍服务器上的路径 */
    public final String fileName;
    public final ArrayList<SubtitleItem> timeline;

    public AudioFile(String fileName, ArrayList<SubtitleItem> timeline) {
        this.fileName = fileName;
        this.timeline = timeline;
    }
}
