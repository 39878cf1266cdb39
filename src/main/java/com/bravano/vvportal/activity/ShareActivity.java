/*
 * Shares a text, with an image when one loads, to Weibo through the Weibo share SDK, and finishes
 * when the SDK reports back. onCreate needs both the KEY_INTRO and KEY_COVER extras and finishes
 * at once without them. On a fresh start it loads the cover bitmap from its path and sends the
 * share. When the activity is recreated or a new intent arrives, the intent goes to
 * handleWeiboResponse, which calls back into this class. The auth callback stores a valid token in
 * WeiboTokenStore, and shareToWeibo reads it from there.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.common.helper.BitmapUtil;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.WeiboTokenStore;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response, WeiboAuthListener {
    private IWeiboShareAPI weiboShareApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.setupActivity(this);
        Intent intent = getIntent();
        String intro = intent.getStringExtra("KEY_INTRO");
        String imagePath = intent.getStringExtra("KEY_COVER");

        if (!TextUtils.isEmpty(intro) && !TextUtils.isEmpty(imagePath)) {
            // 创建微博实例
            weiboShareApi = WeiboShareSDK.createWeiboAPI(MyApplication.instance, "-1");
            weiboShareApi.registerApp();
            // Saved state means the activity was recreated during sharing, so it only handles the
            // returned response instead of sending again.
            if (savedInstanceState != null) {
                weiboShareApi.handleWeiboResponse(getIntent(), this);
            } else {
                shareToWeibo(intro, BitmapUtil.loadBitmap(imagePath));
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Results from the Weibo app arrive as a new intent and are routed to this activity's
        // callbacks.
        weiboShareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        finish();
    }

    /**
     * Saves the token only when its session is valid. Unlike the other callbacks, this one leaves
     * the activity open.
     */
    @Override
    public void onComplete(Bundle bundle) {
        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
        if (newToken.isSessionValid()) {
            // 保存授权信息
            WeiboTokenStore.saveToken(MyApplication.instance, newToken);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }

    public void shareToWeibo(String text, Bitmap bitmap) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();


        TextObject textObject = new TextObject();
        textObject.text = text;

        weiboMessage.textObject = textObject;

        // A null bitmap, for example from an unreadable cover path, still shares the text alone.
        if (bitmap != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            weiboMessage.imageObject = imageObject;
        }

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        // 当 Token 为空时，传入空串
        AuthInfo authInfo = new AuthInfo(this, "-1", "-1", "");
        Oauth2AccessToken accessToken = WeiboTokenStore.readToken(MyApplication.instance);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        weiboShareApi.sendRequest(this, request, authInfo, token, this);
    }
}
