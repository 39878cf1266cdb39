/*
 * Base for splash screens: onCreate records startTime and sets a guest ThemeConfig when none
 * exists, and onPostCreate, only when external storage is available, builds the views and then
 * runs navigateAfterSplash. Subclasses supply the flow and the callbacks; the dialog from
 * showLogin routes Continue to onAgreed and Skip to onDeclined.
 */
package com.bravano.vvportal.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.util.FileUtil;

/**
 * 闪屏页基类：记下闪屏开始时间，界面建好后调用navigateAfterSplash；
 * 登录服务不在本应用中，showLogin显示一个提示框，继续或跳过都进入主页
 */
public abstract class SplashBaseActivity extends BaseActivity {

    /** 闪屏开始时间（毫秒） */
    protected long startTime;

    /**
     * Kept so closeDialog can dismiss the dialog that showLogin opened.
     */
    private AlertDialog loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        // 登录前为游客配置
        if (MyApplication.instance.userConfig == null)
            MyApplication.instance.userConfig = new ThemeConfig();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 没有SD卡时只显示错误提示
        if (FileUtil.isSdCardAvailable()) {
            // initView runs first so navigateAfterSplash can rely on the views existing.
            initView();
            navigateAfterSplash();
        }
    }

    /** 闪屏结束后的流程 */
    public abstract void navigateAfterSplash();

    void showLogin(boolean cancelable) {
        // cancelable decides whether the back key may dismiss the dialog without either callback
        // running.
        loginDialog = new AlertDialog.Builder(this)
                .setMessage("Sign-in is not available in this build.")
                .setCancelable(cancelable)
                .setPositiveButton("Continue", (d, w) -> onAgreed())
                .setNegativeButton("Skip", (d, w) -> onDeclined())
                .show();
    }

    void closeDialog() {
        // Does nothing when the dialog was never shown or is already closed.
        if (loginDialog != null && loginDialog.isShowing())
            loginDialog.dismiss();
    }

    public abstract boolean isTitleBarHidden();

    public abstract boolean isSplashEnabled();

    public abstract void onPageReady();

    public abstract void onProgress(Integer progress);

    protected abstract void initView();

    public abstract void onVisibilityChanged(boolean isScrolled);

    public abstract void onAgreed();

    public abstract void onDeclined();
}
