/*
 * Intro screen whose one button opens LoginActivity and closes the intro.
 */
package com.brarero.broodon.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.LoginActivity;

/** First-run introduction, shown once after the splash; "进入" leads to the login screen. */
public class LeadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lead);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LeadActivity.this, LoginActivity.class));
                // Finishing takes the intro off the back stack, so Back from the login screen does
                // not return here.
                finish();
            }
        });
    }
}
