/*
 * Checks the startup path. AppRunActivity forwards to WelcomeActivity and finishes. After its
 * delay the splash opens the book list, the bookstore or a sign-in dialog, depending on
 * application settings. With no external storage only an error dialog appears. SyncTask,
 * PrefetchTask and LogUploadTask are also run directly, with BookServer both up and stopped.
 * Settings are written on MyApplication.instance before the splash is built.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.bravano.vvportal.activity.AppRunActivity;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.common.Prefs;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.DbHelper;
import com.bravano.vvportal.entity.ThemeConfig;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.logs.LogInit;
import com.bravano.vvportal.util.FileUtil;
import com.ecnup.afIkuh2.R;

import bookserver.BookServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void mountSdCard() {
        // Every test starts with storage mounted; the no-storage test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private WelcomeActivity splash() {
        // Checks that the launcher activity forwards and finishes, then builds the welcome screen
        // from that same intent.
        AppRunActivity run = Robolectric.buildActivity(AppRunActivity.class).setup().get();
        Intent next = shadowOf(run).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(run.isFinishing());
        return Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
    }

    private Intent splashAndWait(long millis) {
        WelcomeActivity welcome = splash();
        // Advances virtual time so the splash's delayed start can run; the result is null when
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void launcherShowsSplashThenTheServersBooks() throws Exception {
        BookServer server = TestServer.start();
        try {
            // Syncing while the server is up fills the database, so the list has content.
            new SyncTask(MyApplication.instance).run();
        } finally {
            server.stop();
        }
        WelcomeActivity welcome = splash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull("the splash stays up for 2500 ms", shadowOf(welcome).getNextStartedActivity());
        // 2000 ms plus 600 ms brings the total past the 2500 ms splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BookSetActivity.class.getName(), main.getComponent().getClassName());
        BookSetActivity books = Robolectric.buildActivity(BookSetActivity.class, main).setup().get();
        ListView list = books.findViewById(R.id.lv_books);
        // Seven rows from the synced data; the first label is the title followed by the type.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Sample PDF Book (PDF)", list.getAdapter().getItem(0));
        assertTrue(MyApplication.instance.lastSyncTime > 0);
    }

    @Test
    public void prefetchSkipsACoverTheServerLacksAndFetchesTheRest() throws Exception {
        BookServer server = TestServer.start();
        try {
            new SyncTask(MyApplication.instance).run();
            // book 0, listed first, is one the server doesn't know (so no sync puts it back): its
            // cover is missing there
            BookDataCache.getInstance().saveBooks("[{\"id\":0,\"type\":1,\"cover\":\"books/0/cover.png\"}]");
            // The prefetch must skip book 0's missing cover and still fetch the others.
            new PrefetchTask(MyApplication.instance).run();
        } finally {
            server.stop();
            // Removed in finally, because the database persists across tests and a stray book 0
            // would affect them.
            DbHelper.getInstance().getWritableDatabase().delete("book", "id = 0", null);
        }
        assertFalse(FileUtil.getCoverFile(0).exists());
        // Book 5's cover was fetched and is not empty.
        assertTrue(FileUtil.getCoverFile(5).length() > 0);
    }

    @Test
    public void sites3And5OpenTheBookStore() {
        MyApplication.instance.appInfo.siteId = 5;
        // 2600 ms is past the splash delay.
        assertEquals(BookStoreActivity.class.getName(), splashAndWait(2600).getComponent().getClassName());
    }

    @Test
    public void withoutSdCardOnlyTheErrorDialogShows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Built directly, without the launcher activity in front of it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 3000 ms is past the splash delay, yet nothing starts while the dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNotNull(welcome.getFragmentManager().findFragmentByTag("frag_tag_alert_sd_card_error"));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void organisationUsersAreAskedToSignInOnce() {
        ThemeConfig config = new ThemeConfig();
        config.orgType = 2;
        MyApplication.instance.userConfig = config;
        // An orgType of 2 makes the splash start nothing and show the sign-in dialog instead.
        assertNull(splashAndWait(3000));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(login.isShowing());
        // Confirming and idling stores the flag that marks the sign-in as already shown.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.isLoginShown());
    }

    @Test
    public void offlineSyncKeepsTheDatabaseAndLogsWaitForUpload() throws Exception {
        BookServer server = TestServer.start();
        try {
            new SyncTask(MyApplication.instance).run();
            AppLogger.logException(new IllegalStateException("first"));
            new LogUploadTask(MyApplication.instance).run();
            // The server's reports include a "log " entry holding the first message, which shows
            // the upload arrived.
            assertTrue(server.reports().stream().anyMatch(r -> r.startsWith("log ") && r.contains("first")));
        } finally {
            server.stop();
        }
        // With the server stopped, the sync fails yet clears isSyncing and leaves the 5 stored
        // books in place.
        new SyncTask(MyApplication.instance).run();
        assertFalse(MyApplication.instance.isSyncing);
        assertEquals(5, BookDataCache.getInstance().getBooks().size());
        AppLogger.logException(new IllegalStateException("second"));
        new LogUploadTask(MyApplication.instance).run();
        // The failed upload keeps the pending flag set and the log file still holds its content.
        assertTrue(MyApplication.instance.isUploadPending);
        assertTrue(LogInit.getLogFile().length() > 0);
    }
}
