/*
 * Plain public fields that callers read directly; userId tells whose settings these are.
 */
package com.bravano.vvportal.entity;

/**
 * 用户配置（未登录时为游客配置）
 */
public class ThemeConfig {
    public int userId;
    /** 机构类型 */
    public int orgType;
    /** 会员类型，2为会员 */
    public int memberType;
}
