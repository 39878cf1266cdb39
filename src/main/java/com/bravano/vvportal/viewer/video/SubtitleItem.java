/*
 * Plain Serializable holder for one subtitle cue, with times in milliseconds.
 */
package com.bravano.vvportal.viewer.video;

import java.io.Serializable;

/**
 * 一条字幕，时间为毫秒
 */
public class SubtitleItem implements Serializable {
    public int start;
    public int end;
    public String text;
}
