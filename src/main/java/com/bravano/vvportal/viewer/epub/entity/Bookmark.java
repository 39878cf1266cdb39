/*
 * Serializable EPUB bookmark holding a chapter number, the in-chapter progress scaled by 100000,
 * an excerpt and an add time. EpubMenuPageFragment divides the scaled position back to a 0..1
 * progress.
 */
package com.bravano.vvportal.viewer.epub.entity;

import java.io.Serializable;

/**
 * EPUB书签：章节和章内位置（章内比例 x 100000）
 */
public class Bookmark implements Serializable {
    public int chapter;
    public int position;
    /** 书签处的文字摘要 */
    public String text;
    /** 添加时间（秒） */
    public int time;

    public Bookmark(int chapter, int position, String text, int time) {
        this.chapter = chapter;
        this.position = position;
        this.text = text;
        this.time = time;
    }
}
