/*
 * Exercises RealNameAuthenticationActivity against the server. A valid name and ID number are
 * certified, both in the stored user and on the server, and a reopened screen hides its inputs and
 * shows masked hints. With the server stopped, submitting only shows a connection toast. Each
 * invalid name or ID shows its reason in the answer dialog. submit types both fields, presses OK
 * and waits until a dialog is showing.
 */
package com.brarero.broodon.mydatas;

import static com.brarero.broodon.AccountSteps.click;
import static com.brarero.broodon.AccountSteps.signUpAndLogIn;
import static com.brarero.broodon.AccountSteps.startServer;
import static com.brarero.broodon.AccountSteps.stopServer;
import static com.brarero.broodon.AccountSteps.type;
import static com.brarero.broodon.AccountSteps.waitForToast;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** The real-name check (u/updateIsCert) and the screen's checks of name and ID number. */
@RunWith(RobolectricTestRunner.class)
public class RealNameAuthenticationActivityTest {
	/**
	 * This number passes every check the screen makes. The invalid cases below are variations of
	 * it.
	 */
	private static final String VALID_ID = "110105199005201236";
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		signUpAndLogIn("13800000071", "secret1");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Submits name and ID number; returns the answer dialog's view. */
	private static View submit(RealNameAuthenticationActivity screen, String name, String id) throws Exception {
		type(screen, R.id.name, name);
		type(screen, R.id.idcard, id);
		click(screen, R.id.btn_ok);
		// The answer dialog appears asynchronously, so the test waits until the latest dialog
		// exists and is showing.
		waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void validNameAndIdCertifyTheUser() throws Exception {
		final RealNameAuthenticationActivity screen = Robolectric.buildActivity(RealNameAuthenticationActivity.class)
				.setup().get();
		View answer = submit(screen, "张三", VALID_ID);
		// chenggongpop is the part of the dialog that is visible for a success; the failure cases
		// check shibaipop instead.
		assertEquals(View.VISIBLE, answer.findViewById(R.id.chenggongpop).getVisibility());
		// The stored user's certification flag is updated after the dialog appears, so it is
		// polled rather than read once.
		waitFor("the user to be certified",
				() -> UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserIsCert() == 1);
		UserAndExtendsVO user = UserUtil.getUser(RuntimeEnvironment.getApplication());
		assertEquals("张三", user.getUserExtends().getUserExtRealName());
		assertEquals(VALID_ID, user.getUserExtends().getUserExtRealIdCard());
		// The server's copy is checked too: userIsCert is 1 and the stored ID number matches.
		try (InputStream in = new URL(server.baseUrl() + "/u/getUser" + user.getUsers().getUserId()).openStream()) {
			JSONObject value = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("value");
			assertEquals(1, value.getJSONObject("users").getInt("userIsCert"));
			assertEquals(VALID_ID, value.getJSONObject("userExtends").getString("userExtRealIdCard"));
		}
		ShadowDialog.getLatestDialog().dismiss();
		// Dismissing the success dialog is what finishes the screen.
		waitFor("the screen to close", () -> screen.isFinishing());

		RealNameAuthenticationActivity again = Robolectric.buildActivity(RealNameAuthenticationActivity.class)
				.setup().get();
		// Once the user is certified, the input row ll_ok is gone and the hints show masked
		// values. For example, the 18-character ID keeps its first 3 and last 4 characters with 11
		// stars between.
		assertEquals(View.GONE, again.findViewById(R.id.ll_ok).getVisibility());
		assertEquals("张**", ((TextView) again.findViewById(R.id.name)).getHint().toString());
		assertEquals("110***********1236", ((TextView) again.findViewById(R.id.idcard)).getHint().toString());
	}

	@Test
	public void unreachableServerCertifiesNothing() throws Exception {
		RealNameAuthenticationActivity screen = Robolectric.buildActivity(RealNameAuthenticationActivity.class)
				.setup().get();
		// The screen is set up while the server is still running; only the submit meets the
		// stopped server.
		server.stop();
		type(screen, R.id.name, "张三");
		type(screen, R.id.idcard, VALID_ID);
		click(screen, R.id.btn_ok);
		waitForToast("连接服务器异常");
		// No answer dialog may be showing after the failed request, and the stored certification
		// flag stays 0.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, UserUtil.getUser(RuntimeEnvironment.getApplication()).getUsers().getUserIsCert());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void invalidNameOrIdShowsTheReason() throws Exception {
		RealNameAuthenticationActivity screen = Robolectric.buildActivity(RealNameAuthenticationActivity.class)
				.setup().get();
		// Each case holds a name, an ID and the expected message. The ID is changed in its last
		// digit, left empty, cut to 17 characters, ended with a letter, or changed in two middle
		// digits. The names are one character long or mix in Latin letters.
		String[][] cases = { { "张三", "110105199005201235", "身份证校验位错误！" },
				{ "张三", "", "身份证为空！" }, { "张三", "11010519900520123", "身份证长度不正确！" },
				{ "张三", "11010519900520123A", "身份证有非法字符！" }, { "张三", "110105199013201236", "身份证中出生日期不合法！" },
				{ "张", VALID_ID, "真实姓名小于两个字" }, { "张Tom", VALID_ID, "真实姓名中有非法字符" } };
		for (String[] c : cases) {
			View answer = submit(screen, c[0], c[1]);
			assertEquals(View.VISIBLE, answer.findViewById(R.id.shibaipop).getVisibility());
			assertEquals(c[0] + " " + c[1], c[2], ((TextView) answer.findViewById(R.id.shibai)).getText().toString());
			// The sure button must close the dialog, so that the next submit waits for a newly
			// shown dialog.
			answer.findViewById(R.id.sure).performClick();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertFalse(screen.isFinishing());
	}
}
