/*
 * Shows a service or news page in a WebView with return, refresh and dismiss buttons. onCreate
 * reads the url, id and type from the intent and takes the entity handed over through
 * MyApplication, finishing early if the url is empty or the id is -1. When a user config exists,
 * the url is rebuilt with the user id through ScreenUtil; then saved state is restored, the page
 * loads and a visit is reported. Type 6 enables news mode with like and share; other types get
 * refresh instead. Requests tagged with activityTag are cancelled in onDestroy.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.helper.ScreenUtil;
import com.bravano.vvportal.common.helper.ShareDialog;
import com.bravano.vvportal.common.helper.VisitApi;
import com.bravano.vvportal.entity.WebUrlEntity;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.statistic.StatApi;
import com.bravano.vvportal.util.ActivityUtil;
import com.bravano.vvportal.util.ReceiverUtil;

/**
 * 服务界面（新闻和服务）
 */
public class ServiceWebActivity extends Activity implements View.OnClickListener {

    // 网页加载界面
    private WebView webView;

    // 返回按钮
    private View returnButton;

    // 刷新按钮
    private View refreshButton;

    // 消除按钮
    private View dismissButton;

    // 分享按钮
    private ImageButton shareButton;
    private View shareLayout;

    // 赞按钮以及按钮文字
    private TextView upCountView;
    private ImageButton upButton;
    private View upLayout;

    // 待加载的url
    private String serviceUrl;

    // 服务或新闻id 统计用
    private int serviceId;

    // 网络请求标示
    private String activityTag;

    // 服务请求类型
    private int serviceType;

    /**
     * True only when the intent's service type is 6. It switches the toolbar between like/share
     * and refresh.
     */
    private boolean isNewsMode;
    /**
     * Set once a visit report goes out and saved across recreation, so each activity reports at
     * most once.
     */
    private boolean hasSendRequest;

    private WebUrlEntity webUrlEntity;

    @Override
    protected void onDestroy() {
        // This runs on every destroy, including recreation after a configuration change, so the
        // broadcast is sent then too.
        ReceiverUtil.sendBroadcast(new Intent("quit_service_activity"));
        // 网络请求清理
        MyApplication.instance.requestQueue.cancelAll(activityTag);

        super.onDestroy();
    }

    /**
     * The entity must be saved here because the hand-off field in MyApplication is cleared on the
     * first creation. Without this, a recreated activity would lose its like and share data.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("hasSendRequest", hasSendRequest);
        outState.putSerializable("webUrlEntity", webUrlEntity);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hasSendRequest = savedInstanceState.getBoolean("hasSendRequest");
            webUrlEntity = (WebUrlEntity) savedInstanceState.getSerializable("webUrlEntity");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.setupActivity(this);
        setContentView(R.layout.activity_service);

        bindViews();

        setupWebView();

        Intent i = getIntent();
        // The timestamp suffix gives each instance its own tag, so cancelAll in onDestroy leaves
        // other instances' requests alone.
        activityTag = "service_activity" + System.currentTimeMillis();
        if (i != null) {
            serviceUrl = i.getStringExtra("bundle_key_service_url");
            serviceId = i.getIntExtra("bundle_key_service_id", -1);
            serviceType = i.getIntExtra("bundle_key_service_type", -1);

            // Takes the entity handed over through the application object, then clears the field
            // so a later activity cannot pick up a stale entity.
            webUrlEntity = MyApplication.instance.pendingWebUrlEntity;
            MyApplication.instance.pendingWebUrlEntity = null;

            isNewsMode = serviceType == 6;
        }

        if (TextUtils.isEmpty(serviceUrl) || serviceId == -1) {
            finish();
            return;
        }

        if (MyApplication.instance.userConfig != null) {
            serviceUrl = ScreenUtil.buildServiceUrl(serviceUrl, serviceId, MyApplication.instance.userConfig.userId, false);
        }

        // Runs after the intent is read, so a saved entity replaces the one from the hand-off,
        // which is null on recreation.
        restoreState(savedInstanceState);

        loadUrl(serviceUrl);

        reportVisit();

        updateButtonVisibility();
    }

    /**
     * 更新按钮显示状态
     */
    private void updateButtonVisibility() {
        // Like and share get click listeners only in news mode. In service mode those views are
        // hidden and have no listener.
        if (isNewsMode) {
            // 点赞以及分享功能
            shareLayout.setOnClickListener(this);
            upLayout.setOnClickListener(this);
            refreshButton.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            ScreenUtil.initUpCountView(upCountView, true);
            if (webUrlEntity != null) {
                ScreenUtil.showUpCount(webUrlEntity, upCountView);
                ScreenUtil.showUpState(webUrlEntity, upButton, upLayout);
            }else{
                upCountView.setVisibility(View.GONE);
                upButton.setVisibility(View.GONE);
                upLayout.setVisibility(View.GONE);
            }
        } else {
            // 服务中不包含点赞或者分享功能
            refreshButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            upCountView.setVisibility(View.GONE);
            upButton.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
        }
    }

    private void setupWebView() {
        // 按钮监听
        refreshButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        // 设置缩放支持
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        // 打开JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 链接在当前WebView中打开
        webView.setWebViewClient(new UrlOverrideClient());
    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.web_view_service);
        returnButton = findViewById(R.id.btn_service_return);
        refreshButton = findViewById(R.id.btn_service_refresh);
        dismissButton = findViewById(R.id.btn_service_dismiss);
        shareButton = (ImageButton) findViewById(R.id.ib_news_share);
        shareLayout = findViewById(R.id.btn_news_share);
        upCountView = (TextView) findViewById(R.id.tv_news_up);
        upButton = (ImageButton) findViewById(R.id.ib_news_up);
        upLayout = findViewById(R.id.btn_news_up);
    }

    // 阅读情况上报
    private void reportVisit() {
        // 上报阅读数据
        if (NetworkUtil.isNetworkAvailable() && !hasSendRequest && serviceType != -1) {
            // A report is sent only with a network, no earlier report and a known type. If the
            // network was down at first, a later refresh sends it; once it has been sent, refresh
            // no longer reports.
            hasSendRequest = true;
            VisitApi.report(serviceId, serviceType);
        }
    }

    // 网页加载
    private void loadUrl(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is none.
     */
    @Override
    public void onBackPressed() {
        // 判断是否可以执行回退
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The return button acts like back, while dismiss always closes the activity.
            case R.id.btn_service_return:
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
                break;
            case R.id.btn_service_dismiss:
                finish();
                break;
            case R.id.btn_service_refresh:
                // 加载网页
                webView.reload();
                // 上报阅读记录
                reportVisit();
                break;
            // Reloads the entity's url, marks it liked and raises the count locally, then uploads
            // the new count. For example, a shown count of 4 becomes 5, and 5 is uploaded.
            case R.id.btn_news_up:
                if (webUrlEntity != null) {
                    // 加载网页
                    loadUrl(webUrlEntity.url);
                    // 修改变化状态和数目
                    webUrlEntity.isUp = true;
                    ScreenUtil.showUpState(webUrlEntity, upButton, upLayout);
                    webUrlEntity.upCount++;
                    ScreenUtil.showUpCount(webUrlEntity, upCountView);
                    // 上传数据
                    StatApi.uploadLike(webUrlEntity.url, webUrlEntity.newsId, webUrlEntity.upCount);
                }
                break;
            case R.id.btn_news_share:
                if (webUrlEntity != null) {
                    ShareDialog.showDialog(
                            webUrlEntity.intro,
                            webUrlEntity.title,
                            webUrlEntity.coverPath,
                            getFragmentManager(),
                            0, 0, 0, 0L
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * The request carries activityTag, so onDestroy cancels it if it is still pending.
     */
    public void loadServiceData(int siteId) {
        NetworkUtil.requestServiceData(activityTag, siteId, new ServiceCallback(this));
    }

    /**
     * Loads every link in this same WebView and returns true, so the url is not handed to another
     * app.
     */
    class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
