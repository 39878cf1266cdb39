/*
 * Tests ShareActivity, which takes an intro and a cover path, starts a Weibo share carrying the
 * text, the image bytes and a token, and finishes when the answer comes back as a new intent.
 * setUp writes a small PNG to the cache directory so the cover always exists and the image extra
 * can be checked for content.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.util.WeiboTokenStore;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private String cover;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(MyApplication.instance.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap is enough to give a non-empty PNG, so the image extra must have
            // bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cover = file.getPath();
    }

    private static ActivityController<ShareActivity> share(String intro, String cover) {
        Intent i = new Intent(MyApplication.instance, ShareActivity.class)
                .putExtra("KEY_INTRO", intro).putExtra("KEY_COVER", cover);
        return Robolectric.buildActivity(ShareActivity.class, i).setup();
    }

    @Test
    public void sharesTextAndCoverStoresTokenAndClosesOnAnswer() {
        ActivityController<ShareActivity> c = share("A good book", cover);
        ShareActivity a = c.get();
        // started last, so taken first: Weibo's answer, then the message handed to Weibo
        Intent answer = shadowOf(a).getNextStartedActivity();
        Intent toWeibo = shadowOf(a).getNextStartedActivity();
        assertEquals(IWeiboShareAPI.ACTION_SHARE, toWeibo.getAction());
        assertEquals("A good book", toWeibo.getStringExtra("_weibo_message_text"));
        assertTrue(toWeibo.getByteArrayExtra("_weibo_message_image").length > 0);
        // no token was stored: the authorised one from onComplete is kept
        assertEquals(toWeibo.getStringExtra("_weibo_token"), WeiboTokenStore.readToken(MyApplication.instance).getToken());
        assertFalse(a.isFinishing());

        // Delivering Weibo's answer as a new intent is what finishes the activity.
        c.newIntent(answer);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyIntroClosesWithoutSharing() {
        ShareActivity a = share("", cover).get();
        // An empty intro makes the activity finish during setup without starting any share.
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storedTokenIsSentInvalidOneIgnoredAndRecreationDoesNotShareAgain() {
        // A token stored before opening must be the one sent to Weibo.
        WeiboTokenStore.saveToken(MyApplication.instance, new Oauth2AccessToken("saved"));
        ActivityController<ShareActivity> c = share("Intro", cover);
        // The first started intent is the answer; the second, read next, is the share that carries
        // the token.
        assertNotNull(shadowOf(c.get()).getNextStartedActivity());
        assertEquals("saved", shadowOf(c.get()).getNextStartedActivity().getStringExtra("_weibo_token"));

        // An empty Bundle holds no token, and the stored "saved" token must survive it.
        c.get().onComplete(new Bundle());
        assertEquals("saved", WeiboTokenStore.readToken(MyApplication.instance).getToken());

        // The recreated instance must not start the share again.
        c.recreate();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
