package com.bravano.vvportal.entity;

/**
 * 主题信息
 */
public class ThemeInfo {
    /** 主题色 */
    public int themeColor;
    /** 主题图片像素颜色 */
    public int pixelColor;
    /** 背景图路径 */
    public String backgroundPath;
}
