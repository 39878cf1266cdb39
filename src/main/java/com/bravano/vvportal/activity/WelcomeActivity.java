/*
 * Splash screen that either blocks on a missing SD card or sends the user onward. Without an SD
 * card, it shows an alert whose confirm button exits the process. Otherwise it shows the splash
 * layout and, on a fresh start, resets the SD-card and alert flags. navigateAfterSplash chooses
 * between login and the main screen, and waitAndStart keeps the splash up for at least 2.5 s,
 * counted from startTime.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.common.Prefs;
import com.bravano.vvportal.common.helper.UserRoleUtil;
import com.bravano.vvportal.fragment.dialog.AlertFragment;
import com.bravano.vvportal.util.FileUtil;

public class WelcomeActivity extends SplashBaseActivity {

    /**
     * Created only when the SD card is available; waitAndStart posts to it.
     */
    private Handler delayHandler;

    // SD卡错误提示框监听
    private SdCardErrorListener sdCardListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdCardListener = new SdCardErrorListener();
        if (!FileUtil.isSdCardAvailable()) {
            showSdCardError();
        } else {
            // 闪屏页
            setContentView(R.layout.activity_welcome);

            // 初始化值
            resetLaunchFlagsIfFresh(savedInstanceState);

            delayHandler = new Handler();

            restoreAlertFragment();
        }
    }

    /**
     * Each onCreate builds a new listener, so an alert the FragmentManager kept across recreation
     * gets the new one attached.
     */
    private void restoreAlertFragment() {
        AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag("frag_tag_alert_sd_card_error");
        if (alertFragment != null) {
            alertFragment.setListener(sdCardListener);
        }
    }

    // 全局变量初始化
    private void resetLaunchFlagsIfFresh(Bundle savedInstanceState) {
        // Only a fresh start resets the flags, so recreation keeps their values.
        if (savedInstanceState == null) {
            MyApplication.instance.isSdCardChecked = false;
            MyApplication.instance.hasShownAlert = false;
        }
    }

    // SD卡异常提示框
    private void showSdCardError() {
        // Looks the alert up by tag first, so recreation does not stack a second dialog.
        AlertFragment alertFragment = (AlertFragment) getFragmentManager().findFragmentByTag("frag_tag_alert_sd_card_error");
        if (alertFragment == null) {
            Resources res = getResources();
            alertFragment = AlertFragment.newInstance(
                    "frag_tag_alert_sd_card_error",
                    res.getString(R.string.sts_14020),
                    null,
                    res.getString(R.string.sts_14001),
                    null,
                    false,
                    false
            );
            alertFragment.show(getFragmentManager(), "frag_tag_alert_sd_card_error");
        }
        alertFragment.setListener(sdCardListener);
    }

    /**
     * For org type 2, logged-in users go straight on. Activated users go on only if the login
     * screen was shown before, and otherwise see it; everyone else sees login. Other org types
     * always go on.
     */
    public void navigateAfterSplash() {
        // 机构类型为2时按用户状态决定流程
        if (MyApplication.instance.userConfig.orgType == 2) {
            if (UserRoleUtil.isLoggedIn()) {
                waitAndStart();
            } else if (UserRoleUtil.isActivated()) {
                if (Prefs.isLoginShown()) {
                    waitAndStart();
                } else {
                    showLogin(true);
                }
            } else {
                // 其它情况
                showLogin(true);
            }
        } else {
            waitAndStart();
        }
    }

    private void waitAndStart() {
        // For example, 1000 ms after startTime the start is posted 1500 ms later; after 3000 ms it
        // opens at once.
        long now = System.currentTimeMillis();
        if (now - startTime < 2500L) {
            delayHandler.postDelayed(new DelayedStartRunnable(this), 2500L - (now - startTime));
        } else {
            openMainActivity();
        }
    }

    // 打开主页面
    final void openMainActivity() {
        // Any data uri the splash was launched with is passed on to the main screen.
        Uri data = getIntent().getData();

        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (data != null)
            i.setData(data);

        // 站点3和5的首页为文库界面
        if (MyApplication.instance.appInfo.siteId == 3 ||
                MyApplication.instance.appInfo.siteId == 5)
            i.setClass(this, BookStoreActivity.class);
        else
            i.setClass(this, BookSetActivity.class);

        startActivity(i);
        finish();
    }

    @Override
    public boolean isTitleBarHidden() {
        return false;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public void onPageReady() {
    }

    @Override
    public void onProgress(Integer progress) {
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onVisibilityChanged(boolean isScrolled) {
    }

    /**
     * Confirm on the SD-card alert ends the whole process; cancel does nothing.
     */
    class SdCardErrorListener implements AlertFragment.AlertFragmentListener {
        @Override
        public void onDialogConfirm(String tag, View button) {
            if (tag.equals("frag_tag_alert_sd_card_error")) {
                System.exit(0);
            }
        }

        @Override
        public void onDialogCancel(String tag, View button) {

        }
    }

    /**
     * Both answers mark the prompt as shown and open the main screen; only agreeing closes the
     * dialog first.
     */
    @Override
    public void onAgreed() {
        closeDialog();

        openMainActivity();

        Prefs.setPromptShown(true);
    }

    @Override
    public void onDeclined() {
        Prefs.setPromptShown(true);

        openMainActivity();
    }
}
