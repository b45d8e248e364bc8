/*
 * Tests the welcome screen's start-up with the server address pointed at a port nothing listens
 * on, so every request fails and only local state decides the next screen. A fresh install
 * upgrades the database, records version 1.0.23 and shows the lead pages once; a saved user with
 * the first run done goes straight to the main screen. start builds the screen, gives it focus and
 * polls until it starts the next one.
 */
package com.brarero.broodon.welcome;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/** The start: database upgrade, version check and the screen the splash leads to. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private AppContext app;

	@Before
	public void pointAtClosedPort() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system; closing the socket at once leaves it
		// with no listener, so connections there are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("broodon.server", "http://127.0.0.1:" + port);
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void clearSetting() {
		System.clearProperty("broodon.server");
	}

	private String start() throws Exception {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		controller.get().onWindowFocusChanged(true);
		final WelcomeActivity activity = controller.get();
		final Intent[] next = new Intent[1];
		waitFor("the splash to move on", () -> {
			idleFor(2000);
			next[0] = nextStarted(activity);
			return next[0] != null;
		});
		return screen(next[0]);
	}

	@Test
	public void freshInstallUpgradesDatabaseAndShowsLeadOnce() throws Exception {
		assertEquals("LeadActivity", start());
		Cursor cursor = app.getDatabase().rawQuery("select version from system", null);
		// The system table must hold exactly one row, with the current version.
		cursor.moveToFirst();
		assertEquals("1.0.23", cursor.getString(0));
		assertEquals(1, cursor.getCount());
		cursor.close();

		// A second start of the same install goes to login, so the first start recorded that the
		// lead pages were shown.
		assertEquals("LoginActivity", start());
	}

	@Test
	public void storedUserGoesToMainScreen() throws Exception {
		app.getSharedPreferences(WelcomeActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(WelcomeActivity.FIRST_RUN, false).commit();
		UserAndExtendsVO user = new UserAndExtendsVO();
		UserVO vo = new UserVO();
		vo.setUserTel("13800000000");
		user.setUsers(vo);
		// With the first run done and a user saved, the splash skips login.
		UserUtil.saveUser(app, user);
		assertEquals("BaseMainActivity", start());
	}
}
