package com.brarero.broodon.settings;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.signUpAndLogIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.StandInServer;

/** The privacy switches are kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountProtectionActivityTest {
	/**
	 * Index i here pairs with FLAGS[i]. The expected strings show that a digit 1 goes with a
	 * switch drawn off: a new user shows all four on, and turning off the first and third gives
	 * "1010".
	 */
	private static final int[] SWITCHES = { R.id.friend_check_data, R.id.open_data, R.id.rece_message,
			R.id.allow_verification };
	private static final String[] FLAGS = { "userExtFriendData", "userExtStrangerData", "userExtStrangerMsg",
			"userExtHideSelf" };
	private StandInServer server;
	private int userId;

	@Before
	public void start() throws Exception {
		server = startServer();
		// The id is kept because serverFlags() appends it to its query path.
		userId = signUpAndLogIn("13800000051", "secret1").getUsers().getUserId();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Opens the screen the way account security does: after fetching the user. */
	private AccountProtectionActivity open() throws Exception {
		// The protection screen is reached through its parent's click rather than built directly,
		// because the parent fetches the user first and hands it on in the intent it starts.
		final AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
		click(security, R.id.toAccountProtection);
		// A one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals.
		final Intent[] next = new Intent[1];
		// The intent appears only after the fetch answers, so a plain nextStarted() call right
		// after the click could still return null.
		waitFor("the user", () -> (next[0] = nextStarted(security)) != null);
		assertEquals("AccountProtectionActivity", screen(next[0]));
		return Robolectric.buildActivity(AccountProtectionActivity.class, next[0]).setup().get();
	}

	private static int shown(AccountProtectionActivity screen, int id) {
		// Reads which drawable resource the switch image was created from, so on and off are
		// compared by resource id rather than by pixels.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The user's flags as the server keeps them, e.g. "1000". */
	private String serverFlags() throws Exception {
		// Queries the server directly, not through the app, so the test sees what was stored
		// rather than what the screen draws.
		try (InputStream in = new URL(server.baseUrl() + "/u/getUser" + userId).openStream()) {
			JSONObject ext = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("value").getJSONObject("userExtends");
			// Appends each flag's integer in FLAGS order. For example, values 1, 0, 1, 0 produce
			// "1010".
			String flags = "";
			for (String flag : FLAGS) {
				flags += ext.getInt(flag);
			}
			return flags;
		}
	}

	@Test
	public void eachSwitchIsStoredAndShownOnNextOpen() throws Exception {
		AccountProtectionActivity screen = open();
		for (int id : SWITCHES) {
			assertEquals(R.drawable.switch_on, shown(screen, id));
		}
		click(screen, R.id.friend_check_data);
		click(screen, R.id.rece_message);
		// The image flips at once on click, before the server has answered; only the stored value
		// needs the waits below.
		assertEquals(R.drawable.switch_off, shown(screen, R.id.friend_check_data));
		waitFor("the server to keep two switches", () -> serverFlags().equals("1010"));
		click(screen, R.id.open_data);
		click(screen, R.id.allow_verification);
		// This second click turns friend_check_data back on. With open_data and allow_verification
		// now off, and rece_message still off, the stored flags become "0111".
		click(screen, R.id.friend_check_data);
		waitFor("the server to keep the other switches", () -> serverFlags().equals("0111"));

		// Reopening rebuilds the screen from the user the server returns, so these four assertions
		// show that the stored flags, not leftover view state, decide the drawn switches.
		screen = open();
		assertEquals(R.drawable.switch_on, shown(screen, R.id.friend_check_data));
		assertEquals(R.drawable.switch_off, shown(screen, R.id.open_data));
		assertEquals(R.drawable.switch_off, shown(screen, R.id.rece_message));
		assertEquals(R.drawable.switch_off, shown(screen, R.id.allow_verification));
	}
}
