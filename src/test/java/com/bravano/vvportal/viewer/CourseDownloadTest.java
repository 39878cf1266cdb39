package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.bravano.vvportal.TestServer;
import com.bravano.vvportal.data.dao.BookDataCache;
import com.bravano.vvportal.data.dao.LessonDataManager;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.course.model.CourseData;

import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseDownloadTest {
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        BookDataCache.getInstance().saveBooks(NetworkUtil.request("books", null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lessonDownloadBroadcastsStatusAndStoresFile() throws Exception {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"wait", "start", "update_progress", "ok", "error"})
            filter.addAction("lesson_download_" + a);
        ReceiverUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().substring(16) + ":" + intent.getIntExtra("KEY_PARAM_LESSON_NO", -1)
                        + ":" + intent.getIntExtra("KEY_MEDIA_ID", -1));
            }
        }, filter);
        DownloadManager.getInstance().downloadLesson(4, 0, 3, 0, 2);
        for (int i = 0; i < 100 && LessonDataManager.getInstance().getFileStatus(4, 2) != 3; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wait:2:2", seen.get(0));
        assertEquals("ok:2:2", seen.get(seen.size() - 1));
        assertTrue(FileUtil.getLessonFile(4, "books/4/lesson2.mp4").length() > 1000);
        CourseData course = LessonDataManager.getInstance().getCourseData(4);
        assertEquals(3, course.lessons.get(1).downloadStatus);
        assertEquals(1, course.trialLessonCount);
    }
}
