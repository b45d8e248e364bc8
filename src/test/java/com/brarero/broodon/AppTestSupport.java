/*
 * Robolectric helpers shared by the step classes and tests. waitFor runs queued main-looper work
 * in real time until a condition holds, and idleFor advances the looper clock instead. nextStarted
 * and screen read which activity a screen launched.
 */
package com.brarero.broodon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
/** Test helpers: wait for the app's worker threads, and read the screen an activity started. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Runs the main looper until the condition holds (the app answers on worker threads). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 15 s of real time is the budget for a worker thread's answer.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs everything already posted to the main looper, so results that worker threads
			// hand back arrive before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Sleeping in real time lets the worker threads progress between rounds.
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets delayed main-thread work (splash delays, animations) run. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the given one started, or null. */
	public static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so a second call gives the activity started
		// after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The short name of the screen an intent opens. */
	public static String screen(Intent intent) {
		// The regex drops everything up to the last dot: ".login.LoginActivity" gives
		// "LoginActivity".
		return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}
}
