/*
 * Serializable set of settings for one opening of a reading screen, so it can travel in an Intent;
 * book and series must be serializable too, or writing it fails.
 */
package com.bravano.vvportal.viewer;

import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.entity.BookSection;

import java.io.Serializable;

/**
 * 阅读界面打开时的公共参数，由 ViewerLoadingActivity 填写
 */
public class ViewerConfig implements Serializable {
    public int bookId;
    public BookData book;
    public BookSection series;
    /** 打开时间，秒 */
    public int openTime;
    /** 试读（预览）模式 */
    public boolean isPreview;
    public boolean canReadAll;
    public boolean isRightToLeft;
    public boolean canShare;
    public float density;
    public String bookCode;
    /** 打开来源（统计用） */
    public int openSource;
}
