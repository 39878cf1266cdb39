// Stand-in for the Weibo SDK (served by no registry): only the members the app calls.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
    /**
     * Both arguments are ignored here, whereas the SDK builds its API object from them.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI();
    }
}
