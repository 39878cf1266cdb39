// Stand-in for the Weibo SDK (served by no registry): only the members the app calls.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    /** 0 = OK */
    public int errCode;
    public String transaction;
}
