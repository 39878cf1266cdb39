/*
 * Describes one book's download task as public fields, and is Serializable so it can be passed or
 * stored as a whole.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * 一本书的下载任务
 */
public class DownloadInfo implements Serializable {
    public int bookId;
    /** 0 PDF, 1 EPUB, 2 音频课程, 3 视频课程, 4 多媒体课程 */
    public int bookType;
    public String bookCode;
    /** 打开来源（统计用） */
    public int openSource;
    /** 已下载完、等待打开 */
    public boolean waitingOpen;
}
