package com.brarero.broodon.settings;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.signUpAndLogIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.toast;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Changing the password (AccountSecurityActivity, then PasswordUpdateActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordUpdateActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		signUpAndLogIn("13800000041", "secret1");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/**
	 * Unlike the protection screen, no wait is needed: the intent is already there right after the
	 * click.
	 */
	private PasswordUpdateActivity open() {
		AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
		click(security, R.id.toPasswordUpdate);
		Intent intent = nextStarted(security);
		assertEquals("PasswordUpdateActivity", screen(intent));
		return Robolectric.buildActivity(PasswordUpdateActivity.class, intent).setup().get();
	}

	/**
	 * All three fields are retyped on every call, so each save in a sequence starts from exactly
	 * these values and not from an earlier attempt's.
	 */
	private void save(PasswordUpdateActivity screen, String old, String pwd, String again) {
		type(screen, R.id.oldPwd, old);
		type(screen, R.id.newPwd, pwd);
		type(screen, R.id.newPwdAgain, again);
		click(screen, R.id.layout_title_right);
	}

	@Test
	public void newPasswordReplacesOldAtLogin() throws Exception {
		PasswordUpdateActivity screen = open();
		save(screen, "secret1", "secret9", "secret9");
		waitForToast("密码修改成功！");
		// A successful change sends the user back to the login screen.
		assertEquals("LoginActivity", screen(nextStarted(screen)));

		// logIn returns the login screen, which is finishing only when the login succeeded. So
		// false here means the server now refuses the old password.
		assertFalse(logIn("13800000041", "secret1").isFinishing());
		assertEquals("手机号或密码错误", toast());
		assertTrue(logIn("13800000041", "secret9").isFinishing());
	}

	@Test
	public void screenAndServerRefuseBadInput() throws Exception {
		PasswordUpdateActivity screen = open();
		// The four local checks toast at once, which is why toast() is read without waiting. The
		// cases are an empty old password, a mismatched repeat, a new password equal to the old,
		// and a new password under six characters.
		save(screen, "", "secret9", "secret9");
		assertEquals("请输入原密码", toast());
		save(screen, "secret1", "secret9", "secret8");
		assertEquals("两次输入的新密码不一致", toast());
		save(screen, "secret1", "secret1", "secret1");
		assertEquals("新密码不能和原密码一致", toast());
		save(screen, "secret1", "s9", "s9");
		assertEquals("密码长度小于6位", toast());
		// This attempt passes every local check, so only the server can find the old password
		// wrong; hence the wait for the toast.
		save(screen, "secret2", "secret9", "secret9");
		waitForToast("原密码错误");
		// No login screen is started and the original password still logs in, so the refused
		// change left the account as it was.
		assertNull(nextStarted(screen));
		assertTrue(logIn("13800000041", "secret1").isFinishing());
	}
}
