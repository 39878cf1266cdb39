package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.bravano.vvportal.activity.AppRunActivity;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launcherShowsSplashThenBookList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunActivity run = Robolectric.buildActivity(AppRunActivity.class).setup().get();
        Intent next = shadowOf(run).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(run.isFinishing());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertNotNull(MyApplication.instance.themeInfo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BookSetActivity.class.getName(), main.getComponent().getClassName());
        BookSetActivity books = Robolectric.buildActivity(BookSetActivity.class, main).setup().get();
        ListView list = books.findViewById(com.ecnup.afIkuh2.R.id.lv_books);
        assertNotNull(list);
    }
}
