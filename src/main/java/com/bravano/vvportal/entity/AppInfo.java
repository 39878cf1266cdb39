package com.bravano.vvportal.entity;

/**
 * 应用信息
 */
public class AppInfo {
    /** 应用模式，4 为系列模式 */
    public int appType;
    /** 站点id */
    public int a;
    /** 应用宽度 */
    public int b;
    /** 应用高度 */
    public String c;
    /** 设备token */
    public String d;
    /** 手机信息 */
    public String e;
    /** 设备MAC */
    public String f;
    /** 设备IMEI */
    public String g;
    /** 用户名 */
    public String h;
    /** 密码 */
    public String i;
    /** 包名 */
    public String j;
    public int k;
    /** 手机版本 */
    public String l;
    /** 上一版本 */
    public String m;
    /** 当前版本 */
    public String n;
    /** 统计sdk版本 */
    public String p;
    public int q;
    public int r;
    public int s;
    public int t;
    public String u;
    public String v;
    public int w;
    public String x;
}
