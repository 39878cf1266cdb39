/*
 * Plain holder of application, device, account and server settings. Every field is public and is
 * set and read directly by callers, with no checks.
 */
package com.bravano.vvportal.entity;

/**
 * 应用信息
 */
public class AppInfo {
    /** 应用模式，4 为系列模式 */
    public int appType;
    /** 站点id */
    public int siteId;
    /** 应用宽度 */
    public int appWidth;
    /** 应用高度 */
    public String appHeight;
    /** 设备token */
    public String deviceToken;
    /** 手机信息 */
    public String phoneInfo;
    /** 设备MAC */
    public String deviceMac;
    /** 设备IMEI */
    public String deviceImei;
    /** 用户名 */
    public String username;
    /** 密码 */
    public String password;
    /** 包名 */
    public String packageName;
    public int k;
    /** 手机版本 */
    public String phoneVersion;
    /** 上一版本 */
    public String previousVersion;
    /** 当前版本 */
    public String currentVersion;
    /** 统计sdk版本 */
    public String sdkVersion;
    /**
     * Server ports are kept separately for SSL, HTTP, image and TCP traffic, next to the HTTP and
     * image hosts.
     */
    public int portSsl;
    public int portHttp;
    public int portImage;
    public int tcpPort;
    public String httpServer;
    public String imgServer;
    public int timestamp;
    public String timeToken;
}
