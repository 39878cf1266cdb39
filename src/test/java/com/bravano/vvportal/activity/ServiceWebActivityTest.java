/*
 * Robolectric tests open ServiceWebActivity from intent extras plus the entity parked on
 * MyApplication, then check the URL it loads, the like counter, the share dialog, the refresh and
 * return buttons, and when it finishes. Tests that talk to the network start the book server and
 * read its recorded reports to confirm that each like or visit request arrives exactly once.
 * Reports come from background threads, so await keeps idling the main looper until the count
 * matches or about five seconds pass.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PrefetchTask;
import com.bravano.vvportal.SyncTask;
import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.entity.WebUrlEntity;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.ecnup.afIkuh2.R;

import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServiceWebActivityTest {
    /**
     * Stays null in tests that start no server, which is why tearDown checks it.
     */
    private BookServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    private static ActivityController<ServiceWebActivity> open(String url, int id, int type, WebUrlEntity entity) {
        // Must be set before setup, since setup runs onCreate; passing null clears any entity an
        // earlier test left behind.
        MyApplication.instance.pendingWebUrlEntity = entity;
        Intent i = new Intent(MyApplication.instance, ServiceWebActivity.class)
                .putExtra("bundle_key_service_url", url)
                .putExtra("bundle_key_service_id", id)
                .putExtra("bundle_key_service_type", type);
        return Robolectric.buildActivity(ServiceWebActivity.class, i).setup();
    }

    /**
     * upCount 3 makes one like read 3 then 4; coverPath is only a string, compared verbatim in the
     * share test.
     */
    private static WebUrlEntity news() {
        WebUrlEntity e = new WebUrlEntity();
        e.url = NetworkUtil.serverUrl("pages/news.html");
        e.newsId = 6;
        e.upCount = 3;
        e.intro = "Sample intro";
        e.title = "Sample news";
        e.coverPath = "/sdcard/cover.png";
        return e;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // results posted from worker threads are applied.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private long reports(String prefix) {
        // Prefix match: "like id=6&count=4" also counts a report that carries further parameters,
        // such as the page URL.
        return server.reports().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void mainScreenOpensNewsWithLikeAndShareAndTheServicePage() throws Exception {
        server = TestServer.start();
        // Both tasks run on the test thread through run(), so the synced and prefetched data exist
        // before the main screen is built.
        new SyncTask(MyApplication.instance).run();
        new PrefetchTask(MyApplication.instance).run();
        BookSetActivity main = Robolectric.buildActivity(BookSetActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_books);
        assertEquals("Sample news (News)", list.getAdapter().getItem(6));
        list.performItemClick(null, 6, 6);
        // Takes the intent the click started and builds the activity from it, as the system would
        // launch it.
        ServiceWebActivity news = Robolectric.buildActivity(ServiceWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(NetworkUtil.serverUrl("pages/news.html"), shadowOf((WebView) news.findViewById(R.id.web_view_service)).getLastLoadedUrl());
        TextView count = news.findViewById(R.id.tv_news_up);
        assertEquals("3", count.getText().toString());
        news.findViewById(R.id.btn_news_up).performClick();
        assertEquals("4", count.getText().toString());
        await(() -> reports("like id=6&count=4") == 1);

        news.findViewById(R.id.btn_news_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the share dialog leads to ShareActivity; in this flow the cover extra must
        // name a file that really has content.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent share = shadowOf(news).getNextStartedActivity();
        assertTrue(new java.io.File(share.getStringExtra("KEY_COVER")).length() > 0);
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, share).setup();
        // Hands ShareActivity's own next started intent back to it as a new intent, which must
        // make it finish.
        c.newIntent(shadowOf(c.get()).getNextStartedActivity());
        assertTrue(c.get().isFinishing());

        // Position 5 opens the service page, which shows the refresh button and reports a visit
        // with id 2 and type 1.
        list.performItemClick(null, 5, 5);
        ServiceWebActivity service = Robolectric.buildActivity(ServiceWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, service.findViewById(R.id.btn_service_refresh).getVisibility());
        await(() -> reports("visit id=2&type=1") == 1);
    }

    @Test
    public void newsPageLoadsBuiltUrlAndLikeCountsOnce() throws Exception {
        server = TestServer.start();
        MyApplication.instance.userConfig = new ThemeConfig();
        MyApplication.instance.userConfig.userId = 7;
        ServiceWebActivity a = open(NetworkUtil.serverUrl("pages/news.html"), 6, 6, news()).get();
        WebView web = a.findViewById(R.id.web_view_service);
        // The built URL appends the service id and userConfig's user id: pages/news.html becomes
        // pages/news.html?serviceId=6&userId=7.
        assertEquals(NetworkUtil.serverUrl("pages/news.html?serviceId=6&userId=7"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.btn_service_refresh).getVisibility());
        TextView count = a.findViewById(R.id.tv_news_up);
        assertEquals("3", count.getText().toString());

        View up = a.findViewById(R.id.btn_news_up);
        up.performClick();
        assertEquals("4", count.getText().toString());
        // After one like the icon is selected and the button disabled, so a second tap cannot send
        // another like.
        assertTrue(a.findViewById(R.id.ib_news_up).isSelected());
        assertFalse(up.isEnabled());
        // The "&url=http" part checks that the like report carries the page URL.
        await(() -> reports("like id=6&count=4&url=http") == 1);
        await(() -> reports("visit id=6&type=6") == 1);
    }

    @Test
    public void servicePageRefreshReportsOnceAndReturnWalksBack() throws Exception {
        server = TestServer.start();
        ServiceWebActivity a = open(NetworkUtil.serverUrl("pages/service.html"), 2, 1, null).get();
        WebView web = a.findViewById(R.id.web_view_service);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(View.GONE, a.findViewById(R.id.btn_news_up).getVisibility());
        View refresh = a.findViewById(R.id.btn_service_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        await(() -> reports("visit id=2&type=1") == 1);
        // Waits past the first visit so that a late second report from the refresh would be
        // caught; the total must stay at one.
        Thread.sleep(300);
        assertEquals(1, reports("visit"));

        // return goes back through the web history, then closes
        shadow.setCanGoBack(true);
        View back = a.findViewById(R.id.btn_service_return);
        // With history available, return calls goBack and keeps the activity; with none, the same
        // button finishes it.
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadow.setCanGoBack(false);
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closesAtOnceWithoutUrlOrIdAndOnDismiss() {
        String page = NetworkUtil.serverUrl("pages/service.html");
        // An empty URL or an id of -1 makes the activity finish during setup, and no URL is loaded
        // into the web view.
        assertTrue(open("", 2, 1, null).get().isFinishing());
        ServiceWebActivity noId = open(page, -1, 1, null).get();
        assertTrue(noId.isFinishing());
        assertEquals(null, shadowOf((WebView) noId.findViewById(R.id.web_view_service)).getLastLoadedUrl());

        ActivityController<ServiceWebActivity> c = open(page, 2, 1, null);
        c.get().findViewById(R.id.btn_service_dismiss).performClick();
        assertTrue(c.get().isFinishing());
        boolean[] quit = {false};
        // The receiver is registered only after the dismiss click, so the quit broadcast it
        // expects must come from destroy; the one-element array lets the anonymous class set the
        // flag.
        ReceiverUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                quit[0] = true;
            }
        }, new IntentFilter("quit_service_activity"));
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quit[0]);
    }

    @Test
    public void newsShareOpensWeiboShareWithIntroAndCover() {
        ServiceWebActivity a = open(NetworkUtil.serverUrl("pages/news.html"), 6, 6, news()).get();
        View share = a.findViewById(R.id.btn_news_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sample intro", next.getStringExtra("KEY_INTRO"));
        // Intro and cover come straight from the entity given to open.
        assertEquals("/sdcard/cover.png", next.getStringExtra("KEY_COVER"));
    }

    @Test
    public void serviceDataFromServerShowsLikeCount() throws Exception {
        server = TestServer.start();
        WebUrlEntity e = news();
        // With upCount 0 the entity cannot produce "3"; it can only come from the server data
        // fetched by loadServiceData(6).
        e.upCount = 0;
        ServiceWebActivity a = open(e.url, 6, 6, e).get();
        a.loadServiceData(6);
        TextView count = a.findViewById(R.id.tv_news_up);
        await(() -> count.getText().toString().equals("3"));
    }
}
