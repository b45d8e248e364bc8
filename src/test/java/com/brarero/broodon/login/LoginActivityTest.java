/*
 * Checks LoginActivity against the server that setup starts, where one account is registered
 * before each test and the server is stopped afterwards. A right password starts BaseMainActivity
 * and stores the user where UserUtil reads it. A wrong one shows the server's message as a toast,
 * leaves the screen open and stores nothing. Empty fields are rejected on the screen itself, and
 * no next screen is started.
 */
package com.brarero.broodon.login;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.logIn;
import static com.brarero.broodon.AccountSteps.signUp;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.toast;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AppTestSupport.nextStarted;
import static com.brarero.broodon.AppTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.changniannian.broodon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		// signUp goes through the running server, so it must come after startServer.
		signUp("13800000001", "secret1");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void rightPasswordOpensMainScreenWithUserStored() throws Exception {
		LoginActivity login = logIn("13800000001", "secret1");
		assertEquals("BaseMainActivity", screen(nextStarted(login)));
		assertEquals("13800000001", UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserTel());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		LoginActivity login = logIn("13800000001", "secret2");
		assertEquals("手机号或密码错误", toast());
		assertFalse(login.isFinishing());
		// A null user from UserUtil shows that the failed login stored nothing.
		assertNull(UserUtil.getUser(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void emptyFieldsAreCheckedOnScreen() {
		// The activity is built directly rather than through logIn, so the empty-field checks run
		// before any request is sent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login);
		assertEquals("请输入手机号", toast());
		type(login, R.id.phone, "13800000001");
		click(login, R.id.login);
		assertEquals("请输入密码", toast());
		// nextStarted returns null here, so neither empty-field click started another screen.
		assertNull(nextStarted(login));
	}
}
