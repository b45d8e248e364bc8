/*
 * Hosts DotFragment in R.id.dot_content and makes the title bar's left button close the screen.
 */
package com.brarero.broodon.walk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.changniannian.broodon.R;

/**
 * The topics list (DotFragment) as a screen of its own, opened from the task centre.
 */
public class DotActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dot);
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dot_content, new DotFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment hides the title bar's back button (it is a tab there); here it closes the
        // screen.
        View btn_title_left = findViewById(R.id.btn_title_left);
        // The null check leaves layouts without this button alone. Doing this on every start shows
        // the button again after the fragment hides it.
        if (btn_title_left != null) {
            btn_title_left.setVisibility(View.VISIBLE);
            btn_title_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
