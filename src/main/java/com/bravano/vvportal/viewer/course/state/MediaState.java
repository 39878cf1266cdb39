/*
 * Serializable record of a course's playback rights and of who opened it, when and from where,
 * kept in public fields.
 */
package com.bravano.vvportal.viewer.course.state;

import java.io.Serializable;

/**
 * 课程的播放权限
 */
public class MediaState implements Serializable {
    /** 可以播放全部课时 */
    public boolean fullAccess;
    /** 可播放的最大课时号 */
    public int lessonLimit;
    public int userId;
    public int accessType;
    /** 打开时间，毫秒 */
    public long openTime;
    /** 打开来源（统计用） */
    public int openSource;
}
