package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 新闻或服务页面信息
 */
public class WebUrlEntity implements Serializable {
    /** 分享图片（封面文件路径） */
    public String c;
    /** 分享标题 */
    public String d;
    /** 新闻id */
    public int f;
    /** 文章地址 */
    public String g;
    /** 赞数 */
    public int k;
    /** 分享简介 */
    public String m;
    /** 是否已赞 */
    public boolean n;
}
