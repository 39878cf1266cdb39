// Stand-in for the Weibo SDK (served by no registry): only the members the app calls.
// (An interface in the SDK.) There is no Weibo client here, so this class plays its part: with no token it
// authorises first (WeiboAuthListener.onComplete), then hands the message to Weibo as an Intent and answers
// the calling activity with a response Intent, which reaches it through onNewIntent / handleWeiboResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class IWeiboShareAPI {
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";

    public boolean registerApp() {
        return true;
    }

    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (intent == null || !intent.hasExtra("_weibo_resp_errcode"))
            return false;
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra("_weibo_resp_errcode", -1);
        response.transaction = intent.getStringExtra("_weibo_transaction");
        handler.onResponse(response);
        return true;
    }

    /**
     * Unlike the SDK, whose authorisation and share can fail or be cancelled, this stub always
     * answers with errCode 0 and never calls onCancel or onWeiboException.
     */
    public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String accessToken = token;
            if (TextUtils.isEmpty(accessToken)) {
                accessToken = authInfo.appKey + "." + System.currentTimeMillis();
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                listener.onComplete(values);
            }
            WeiboMultiMessage message = ((SendMultiMessageToWeiboRequest) request).multiMessage;
            Intent share = new Intent(ACTION_SHARE).putExtra("_weibo_token", accessToken)
                    .putExtra("_weibo_message_text", message.textObject.text);
            if (message.imageObject != null)
                share.putExtra("_weibo_message_image", message.imageObject.imageData);
            activity.startActivity(share);
            // Weibo's answer once the post is sent
            activity.startActivity(new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("_weibo_resp_errcode", 0).putExtra("_weibo_transaction", request.transaction));
        });
        return true;
    }
}
