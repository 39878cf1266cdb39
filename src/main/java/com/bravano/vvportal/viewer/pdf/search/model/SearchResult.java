/*
 * Immutable value for one search hit: the page number, the position of the hit among that page's
 * marks, and the matched text; getFocusList wraps that position so a caller can highlight it.
 */
package com.bravano.vvportal.viewer.pdf.search.model;

import java.util.ArrayList;

/**
 * 一个搜索结果：第 pageNo 页上的第 index 个标记
 */
public class SearchResult {
    private final int pageNo;
    private final int index;
    private final String text;

    public SearchResult(int pageNo, int index, String text) {
        this.pageNo = pageNo;
        this.index = index;
        this.text = text;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    /** 作为焦点时要突出显示的标记 */
    public ArrayList<Integer> getFocusList() {
        // A new one-element list is built on every call, so a caller may change it without
        // touching this result.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(index);
        return list;
    }
}
