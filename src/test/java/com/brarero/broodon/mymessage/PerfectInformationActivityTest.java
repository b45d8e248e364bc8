/*
 * Drives the account-completion screen under Robolectric against a StandInServer that is started
 * before and stopped after each test. The screen, built with only a thirdUid extra, is given a
 * phone, the check code the server issued for that phone and a matching password pair. It must
 * then save, start LoginActivity and finish. A real login with the same phone and password then
 * shows that the server kept the new credentials.
 */
package com.brarero.broodon.mymessage;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A third-party account gets a phone and password (u/saveUser3). */
@RunWith(RobolectricTestRunner.class)
public class PerfectInformationActivityTest {
	/**
	 * A new server for each test, so the test can read back the exact check code it issued instead
	 * of guessing one.
	 */
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void thirdPartyAccountGetsPhoneAndPassword() throws Exception {
		// The screen gets only a thirdUid extra, and the next assertion expects ll_tiaokuan to be
		// GONE in that state.
		Intent intent = new Intent().putExtra("thirdUid", "wx-42");
		PerfectInformationActivity screen = Robolectric.buildActivity(PerfectInformationActivity.class, intent).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.ll_tiaokuan).getVisibility());
		type(screen, R.id.userPhone, "13800000021");
		final TextView getCode = (TextView) screen.findViewById(R.id.getCheckCode);
		click(screen, R.id.getCheckCode);
		// The code request is asynchronous; the countdown suffix on the button shows the request
		// went out, so lastCheckCode is read only after it appears.
		waitFor("the code", () -> getCode.getText().toString().endsWith("秒后可重发"));
		type(screen, R.id.checkCode, server.lastCheckCode("13800000021"));
		type(screen, R.id.passwordEditText, "secret1");
		type(screen, R.id.passwordAgain, "secret1");
		click(screen, R.id.btn_next);
		// Saving goes through the server, so the test waits for the success toast instead of
		// reading it at once.
		waitForToast("保存成功");
		assertEquals("LoginActivity", screen(nextStarted(screen)));
		assertTrue(screen.isFinishing());

		// logIn returns the login screen, which finishes only when the server accepts this phone
		// and password pair.
		assertTrue(logIn("13800000021", "secret1").isFinishing());
	}
}
