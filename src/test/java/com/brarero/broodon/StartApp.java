package com.brarero.broodon;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;

import android.content.Intent;

import com.brarero.broodon.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the suite): runs the launcher, WelcomeActivity, in
 * Robolectric and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		if (System.getProperty("broodon.server") == null) {
			System.setProperty("broodon.server", "http://127.0.0.1:1");
		}
		final WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		activity.onWindowFocusChanged(true);
		final Intent[] next = new Intent[1];
		waitFor("the splash to move on", () -> {
			idleFor(2000);
			next[0] = nextStarted(activity);
			return next[0] != null;
		});
		System.out.println("WelcomeActivity reached: " + screen(next[0]));
	}
}
