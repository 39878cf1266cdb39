/*
 * Treats a user as logged in when the application's userConfig exists with a nonzero userId; being
 * activated means the same.
 */
package com.bravano.vvportal.common.helper;

import com.bravano.vvportal.MyApplication;

/**
 * 用户状态；登录服务不在本应用中，未登录用户的userId为0
 */
public class UserRoleUtil {

    public static boolean isLoggedIn() {
        return MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.userId != 0;
    }

    public static boolean isActivated() {
        return isLoggedIn();
    }
}
