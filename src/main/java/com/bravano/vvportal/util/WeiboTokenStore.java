/*
 * Persists only the access token string of a Weibo OAuth token in a private preferences file, and
 * rebuilds a token object from that string on read.
 */
package com.bravano.vvportal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 微博授权信息的保存与读取
 */
public class WeiboTokenStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, Oauth2AccessToken token) {
        // apply writes in the background, and no field of the token other than the token string is
        // stored.
        prefs(context).edit().putString("token", token.getToken()).apply();
    }

    /** 未保存过时返回null */
    public static Oauth2AccessToken readToken(Context context) {
        String token = prefs(context).getString("token", null);
        return token == null ? null : new Oauth2AccessToken(token);
    }
}
