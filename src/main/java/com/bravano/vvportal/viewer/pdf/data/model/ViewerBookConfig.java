/*
 * Holds a book's reading settings as plain public fields, with no logic. Callers read and write
 * the fields directly, and the existing field comments give the meaning of the known values.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * 书籍的阅读配置（下载时从书籍服务器取得，存于数据库）
 */
public class ViewerBookConfig {
    /** 2 从右向左 */
    public int directionType;
    /** 1 可分享 */
    public int shareType;
    public int pageCount;
    public int trialPageCount;
    public int pageWidth;
    public int pageHeight;
    public int layoutType;
    public int fileVersion;
    public int displayMode;
    /** 1 双页 */
    public int spreadType;
    public int thumbWidth;
    public int thumbHeight;
    /** 书籍文件名（EPUB） */
    public String bookKey;
}
