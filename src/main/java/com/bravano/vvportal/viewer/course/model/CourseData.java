/*
 * Serializable holder for one course's details and its lesson list, kept in public fields with no
 * checks; lesson numbering starts at 1, so currentLessonNo defaults to 1.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程：书籍服务器上课程书的课时列表和阅读进度
 */
public class CourseData implements Serializable {
    /** 课程id，即书籍id */
    public int id;
    public String name;
    public String author;
    /** 封面在书籍服务器上的路径 */
    public String cover;
    public int companyId;
    public int lessonCount;
    /** 试看课时数 */
    public int trialLessonCount;
    /** 当前课时号（从1开始） */
    public int currentLessonNo = 1;
    public List<LessonData> lessons;
}
