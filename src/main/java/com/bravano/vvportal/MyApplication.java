/*
 * Keeps app-wide state as a singleton that other classes read and write through its public fields.
 * onCreate stores itself in instance, then fills in the device id, theme color and AppInfo and
 * builds the shared services. After that it starts statistics and logging, checks for the database
 * file and hands three background tasks to threadPool. appInfo and themeInfo are created during
 * onCreate, so the public setters work only after it has run.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ecnup.afIkuh2.R;
import com.bravano.vvportal.common.Prefs;
import com.bravano.vvportal.common.StatisticsInit;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.entity.ThemeInfo;
import com.bravano.vvportal.entity.WebUrlEntity;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.logs.LogInit;
import com.bravano.vvportal.manager.BitmapLruCache;
import com.bravano.vvportal.manager.DataManager;
import com.bravano.vvportal.manager.ServiceHelper;
import com.bravano.vvportal.network.ApiRequest;
import com.bravano.vvportal.util.FileUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyApplication extends Application {
    /**
     * Null until onCreate runs. It is assigned before any init step, so code reached from those
     * steps through MyApplication.instance sees this object.
     */
    public static MyApplication instance;

    public static int pendingIndex = -1;

    public boolean isFirstLaunch;
    public boolean isUpdateChecked;
    public int openBookId = -1;
    public boolean isLogEnabled = false;
    public boolean isSdCardChecked;
    public boolean isLoadingScreenShown;
    public boolean isSyncing = false;
    public boolean isPrefetchDone = false;
    public boolean isUploadPending = false;
    public boolean isOfflineMode = false;
    public boolean hasDatabase = false;
    public int lastErrorCode = -1;
    public boolean isPlaying = false;

    public boolean hasShownAlert;

    public long lastSyncTime;

    public boolean isSplashDone;

    public String deviceId;

    public int currentPageIndex = -1;

    /**
     * Neither config is assigned in this class; both stay null until they are set from outside.
     */
    public ThemeConfig readerConfig;

    public ThemeConfig userConfig;

    /** 线程池 */
    public ExecutorService threadPool;

    public ServiceHelper serviceHelper;

    public AppInfo appInfo;

    public boolean isDebugMode = false;

    public DataManager dataManager;

    /** 全局request队列 */
    public RequestQueue requestQueue;

    /** 全局ImageLoader */
    public ImageLoader imageLoader;

    public Bitmap themeBitmap;

    /** 一次点击后的间隔时长 */
    public int clickableTime;

    /** ThemeInfo **/
    public ThemeInfo themeInfo;

    /** 待加载的WebUrlEntity */
    public WebUrlEntity pendingWebUrlEntity;

    public View cachedView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initDeviceId();
        initThemeColor();
        initAppInfo();
        // Must come before the start*Task calls below, because they submit to threadPool, which is
        // created here.
        initServices();

        StatisticsInit.init();
        LogInit.init();

        checkDatabaseFile();

        // The cached pool can run these tasks at the same time, so nothing orders them relative to
        // each other or to the rest of startup.
        startPrefetchTask();
        startSyncTask();
        startLogUploadTask();
    }

    /**
     * Creates themeInfo, so setThemeImage works only after this has run. The color comes from a
     * bitmap resource decoded with inScreenDensity set to 1.
     */
    private void initThemeColor() {
        themeInfo = new ThemeInfo();
        // 获得主题色数据
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScreenDensity = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_theme_pixel, opt);
        // Only the top-left pixel of the theme resource is read; it becomes themeInfo.themeColor.
        themeInfo.themeColor = bitmap.getPixel(0, 0);
    }

    /**
     * Looks the id up in Prefs first, then through FileUtil, and falls back to "1" when both are
     * empty. A value found outside Prefs is written back, so later launches read it straight from
     * Prefs.
     */
    private void initDeviceId() {
        deviceId = Prefs.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = FileUtil.readDeviceId();

            if (TextUtils.isEmpty(deviceId))
                deviceId = "1";

            Prefs.setDeviceId(deviceId);
        }
    }

    /**
     * Creates appInfo, which the public setters below write into. phoneVersion joins Build.MODEL
     * and Build.VERSION.RELEASE with an underscore: model "X1" on release "9" gives "X1_9".
     */
    private void initAppInfo() {
        // appInfo
        appInfo = new AppInfo();
        // 包名
        appInfo.packageName = getPackageName();
        appInfo.k = 902;
        // 手机版本
        String model = android.os.Build.MODEL;
        String version = android.os.Build.VERSION.RELEASE;
        appInfo.phoneVersion = model + "_" + version;
        // 版本更新数据
        initVersionInfo();
        // sdk版本
        initSdkVersion();
    }

    // 初始化版本数据
    private void initVersionInfo() {
        // 版本信息
        String versionName = "0";
        // If the package lookup fails, versionName stays "0".
        try {
            versionName = getPackageManager().getPackageInfo(appInfo.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged, and startup goes on with the fallback name.
            AppLogger.logException(e);
        }

        // On the first run, previous and current are both this version. An upgrade from "1.0" to
        // "1.1" stores previous "1.0" and sets previousVersion = "1.0". Later runs of "1.1" read
        // previousVersion from the stored previous.
        String cur = Prefs.getCurrentVersion();
        if (TextUtils.isEmpty(cur)) {
            Prefs.setPreviousVersion(versionName);
            Prefs.setCurrentVersion(versionName);
            appInfo.previousVersion = versionName;
        } else if (!cur.equals(versionName)) {
            Prefs.setPreviousVersion(cur);
            Prefs.setCurrentVersion(versionName);
            appInfo.previousVersion = cur;
        } else {
            appInfo.previousVersion = Prefs.getPreviousVersion();
        }

        appInfo.currentVersion = versionName;
    }

    // 统计用sdk版本
    private void initSdkVersion() {
        // Prefs always end up holding "2.15.0". If a different value was stored, appInfo.sdkVersion
        // keeps that old value for this run only.
        appInfo.sdkVersion = Prefs.getSdkVersion();
        if (TextUtils.isEmpty(appInfo.sdkVersion)) {
            appInfo.sdkVersion = "2.15.0";

            Prefs.setSdkVersion(appInfo.sdkVersion);
        } else if (!appInfo.sdkVersion.equals("2.15.0")) {
            Prefs.setSdkVersion("2.15.0");
        }
    }

    /**
     * Reads startup flags and the click interval from Prefs and resources, then builds the shared
     * objects. The cached pool creates threads on demand and reuses idle ones. imageLoader is
     * built on the same requestQueue, so image fetches and API requests share one Volley queue,
     * with the BitmapLruCache instance serving as its in-memory bitmap cache.
     */
    private void initServices() {
        isUpdateChecked = Prefs.isUpdateChecked();

        clickableTime = getResources().getInteger(R.integer.clickable_time);

        lastSyncTime = Prefs.getLastSyncTime();

        threadPool = Executors.newCachedThreadPool();

        serviceHelper = new ServiceHelper();

        dataManager = new DataManager();

        requestQueue = Volley.newRequestQueue(this);

        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
    }

    /**
     * Writes into appInfo, so it needs initAppInfo to have run. The values are only held in memory
     * here.
     */
    public void setUserCredentials(String username, String password) {
        appInfo.username = username;
        appInfo.password = password;
    }

    public void setDeviceInfo(int appWidth, String appHeight, String deviceToken, String phoneInfo, String deviceIMEI, String deviceMAC) {
        appInfo.appWidth = appWidth;
        appInfo.appHeight = appHeight;
        appInfo.deviceToken = deviceToken;
        appInfo.phoneInfo = phoneInfo;
        appInfo.deviceImei = deviceIMEI;
        appInfo.deviceMac = deviceMAC;
    }

    /**
     * 站点id
     *
     * @param siteID 站点id
     */
    public void setSiteId(int siteID) {
        appInfo.siteId = siteID;
    }

    /**
     * Also overwrites siteId, so whichever of setSiteId or setServerInfo runs last decides the
     * siteId that WelcomeActivity uses to pick its start screen.
     */
    public void setServerInfo(int siteId, int portSSL, int portHttp, int portImage, int tcpPort, String httpServer, String imgServer, int timestamp, String timetoken) {
        appInfo.siteId = siteId;
        appInfo.portSsl = portSSL;
        appInfo.portHttp = portHttp;
        appInfo.portImage = portImage;
        appInfo.tcpPort = tcpPort;
        appInfo.httpServer = httpServer;
        appInfo.imgServer = imgServer;
        appInfo.timestamp = timestamp;
        appInfo.timeToken = timetoken;
    }

    /**
     * 主题色图片数据
     *
     * @param pixelColor 像素点颜色值
     * @param picPath    背景图路径
     */
    public void setThemeImage(int pixelColor, String picPath) {
        themeInfo.pixelColor = pixelColor;
        themeInfo.backgroundPath = picPath;
    }

    /**
     * Scans databaseList for the exact file name and sets the missing flag in Prefs when the file
     * is absent; a null list also counts as missing. The scan is skipped once the flag is true,
     * and nothing here clears it, so a single miss stays recorded.
     */
    private void checkDatabaseFile() {
        if (!Prefs.isDbMissing()) {
            String[] dbFiles = databaseList();
            boolean hasDBFile = false;

            if (dbFiles != null) {
                for (String file : dbFiles) {
                    if (file.equals("vvportal_2_2.db")) {
                        hasDBFile = true;
                        break;
                    }
                }
            }

            if (!hasDBFile)
                Prefs.setDbMissing(true);
        }
    }

    private void startPrefetchTask() {
        threadPool.execute(new PrefetchTask(this));
    }

    private void startSyncTask() {
        threadPool.execute(new SyncTask(this));
    }

    private void startLogUploadTask() {
        threadPool.execute(new LogUploadTask(this));
    }

    /**
     * Replaces any retry policy already on the request: a 30000 ms initial timeout, one retry and
     * a backoff multiplier of 1. Volley adds timeout × multiplier before each retry, so the first
     * attempt waits 30 s and the retry waits 60 s before the request fails.
     */
    public void enqueueRequest(ApiRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(request);
    }
}
