/*
 * Mutable page locator produced by EpubPaginator. (0, 0, 0) is the value it returns when there is
 * no page, and isEmpty detects it.
 */
package com.bravano.vvportal.viewer.epub.entity;

/**
 * 书中一页的位置：章节和章内页码都从1开始
 */
public class PagePosition {
    public int chapter;
    public int page;
    /** 该章的页数 */
    public int pageCount;

    public PagePosition(int chapter, int page, int pageCount) {
        this.chapter = chapter;
        this.page = page;
        this.pageCount = pageCount;
    }

    /** 没有对应的页（如跨页中的空位） */
    public boolean isEmpty() {
        return chapter < 1 || pageCount < 1;
    }
}
