package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 新闻或服务页面信息
 */
public class WebUrlEntity implements Serializable {
    /** 分享图片（封面文件路径） */
    public String coverPath;
    /** 分享标题 */
    public String title;
    /** 新闻id */
    public int newsId;
    /** 文章地址 */
    public String url;
    /** 赞数 */
    public int upCount;
    /** 分享简介 */
    public String intro;
    /** 是否已赞 */
    public boolean isUp;
}
