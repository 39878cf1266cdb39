/*
 * Serializable record of one lesson: its media and subtitle paths, type, length, last playback
 * position and download state, kept in public fields with no checks on codes or ranges.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * 课时
 */
public class LessonData implements Serializable {
    public int id;
    public int courseId;
    /** 课时号（从1开始） */
    public int lessonNo;
    public String title;
    /** 2 音频, 3 视频 */
    public int type;
    /** 毫秒 */
    public int duration;
    /** 上次播放位置（毫秒） */
    public int lastPosition;
    /** 媒体文件在书籍服务器上的路径 */
    public String fileName;
    /** 1 有字幕 */
    public int subtitleType;
    /** 字幕文件在书籍服务器上的路径 */
    public String subtitleFileName;
    /** 0 未下载, 1 下载中, 2 已停止, 3 完成, 4 等待, 5 出错 */
    public int downloadStatus;
    /** 下载百分比 */
    public int downloadProgress;
}
