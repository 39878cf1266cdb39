/*
 * Forwards to WelcomeActivity. It starts it in a new task after the shared ActivityUtil setup,
 * then finishes at once, so this activity never stays on the back stack.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.util.ActivityUtil;

public class AppRunActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(this, WelcomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtil.setupActivity(this);
        startActivity(i);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
