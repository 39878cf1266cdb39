/*
 * Drives the app as a launcher would, following each activity's start requests to the last screen
 * and saving an image of it. Storage state, service binding and media lengths are all set before
 * the first activity is built, because screens may use them during setup. Each turn of the loop
 * builds the started activity, may tap a row, then advances the main looper until a next activity
 * is requested or about four seconds pass. Finally the last activity, or a dialog over it, is
 * drawn into a bitmap.
 */
package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bravano.vvportal.activity.BookSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as the host would: MyApplication, then the manifest's launcher
 * activity, then every screen the app's own code starts, printing each one and saving a screenshot
 * of the last to target/screenshot.png. Run by the README's start command (-Dtest=AppStart);
 * -Dsdcard=removed starts it without external storage, -Dbook=N taps the N-th row (book, service or news) on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Any other value, or none, leaves external storage mounted.
        ShadowEnvironment.setExternalStorageState("removed".equals(System.getProperty("sdcard"))
                ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Robolectric creates no service on bindService: as the host, create each declared one and
        // hand out its binder
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Every service the manifest lists is built and created once, then registered so that
        // binding with an intent naming that component receives its binder.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            ComponentName name = new ComponentName(app, info.name);
            Intent bind = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        }
        // Robolectric decodes no media: its players take every clip as 3 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Holds the most recent activity for the screenshot; the loop ends when no activity
        // follows it.
        Activity last = null;
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            last = activity;
            if (activity instanceof BookSetActivity && System.getProperty("book") != null) {
                // -Dbook=N taps the N-th row of the list, as a user would
                int position = Integer.parseInt(System.getProperty("book")) - 1;
                ((ListView) activity.findViewById(com.ecnup.afIkuh2.R.id.lv_books)).performItemClick(null, position, position);
            }
            // Polls up to 40 times, each sleeping 100 ms of real time and advancing the looper 100
            // ms, so a screen gets about 4 s to start the next one. If nothing starts, intent
            // stays null and the outer loop ends.
            for (int i = 0; i < 40 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        View root = last.getWindow().getDecorView();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing replaces the activity as the thing to capture, since it
        // covers the screen.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog shown over " + last.getClass().getSimpleName());
            root = dialog.getWindow().getDecorView();
        }
        // A view that was never laid out has size 0, which createBitmap rejects, so the bitmap is
        // at least 1x1.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
