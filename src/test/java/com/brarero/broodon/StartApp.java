/*
 * Runs the app's launcher screen once against a server and prints which screen it moves on to; it
 * is a manual start, not a check. When the broodon.server property is unset, a StandInServer is
 * started over a temporary folder and the property is pointed at it. The finally block stops that
 * server and clears the property only in that case, so a server named from outside is left alone.
 */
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

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The README's start command (not part of the suite): starts the stand-in server in-process (unless
 * broodon.server already names a server), points the app at it, runs the launcher, WelcomeActivity,
 * in Robolectric and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = null;
		if (System.getProperty("broodon.server") == null) {
			File files = Files.createTempDirectory("standin-files").toFile();
			server = StandInServer.start(0, files);
			System.setProperty("broodon.server", server.baseUrl());
			System.out.println("Stand-in server: " + server.baseUrl());
		}
		try {
			final WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			// Building the activity does not give it window focus, so the focus the splash waits
			// for is delivered by hand.
			activity.onWindowFocusChanged(true);
			// A one-element array lets the lambda hand the started intent out, since captured
			// locals must be effectively final.
			final Intent[] next = new Intent[1];
			waitFor("the splash to move on", () -> {
				// Each poll lets 2000 ms of main-looper time pass, so delayed splash work can
				// fire.
				idleFor(2000);
				next[0] = nextStarted(activity);
				return next[0] != null;
			});
			System.out.println("WelcomeActivity reached: " + screen(next[0]));
		} finally {
			if (server != null) {
				server.stop();
				System.clearProperty("broodon.server");
			}
		}
	}
}
