/*
 * Serializable book record. json keeps the book.json text that LessonDataManager parses for course
 * data and viewer settings.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 书籍信息
 */
public class BookData implements Serializable {
    public int id;
    /** 0 PDF, 1 EPUB, 2 音频课程, 3 视频课程, 4 多媒体课程 */
    public int type;
    public String name;
    /** 书籍编号（统计用） */
    public String identifier;
    public String author;
    /** 封面在书籍服务器上的路径 */
    public String cover;
    /** 书籍文件在书籍服务器上的目录 */
    public String source;
    /** 上次阅读页（从1开始） */
    public int lastPage = 1;
    /** 2 预览 */
    public int readMode;
    /** 书籍配置（book.json） */
    public String json;
    /** 1 收费, 2 只能试读 */
    public int chargeType;
    /** 3 免费, 2 会员免费 */
    public int payType;
    public int companyId;
    public String companyIdentifier;
}
