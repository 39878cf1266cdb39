package com.bravano.vvportal.viewer.audio;

import com.bravano.vvportal.viewer.video.SubtitleItem;

import java.util.ArrayList;

/**
 * 一课的文本：按时间排列的句子
 */
public class AudioFile {
    /** 文本文件名 */
    public final String md5;
    public final ArrayList<SubtitleItem> timeline;

    public AudioFile(String md5, ArrayList<SubtitleItem> timeline) {
        this.md5 = md5;
        this.timeline = timeline;
    }
}
