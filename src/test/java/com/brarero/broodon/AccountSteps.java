/*
 * Test steps that drive the real app code against a StandInServer. startServer and stopServer
 * bracket a test and publish the server's base URL in the broodon.server system property. signUp
 * posts an account through HttpRequester, logIn fills and submits LoginActivity, and
 * signUpAndLogIn chains the two and checks the outcome. The view and toast helpers act on any
 * screen through Robolectric, and every wait goes through AppTestSupport.waitFor.
 */
package com.brarero.broodon;

import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.util.CommonUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** Steps shared by the account tests: the stand-in server, an account, signing in, the screen. */
public final class AccountSteps {
	private AccountSteps() {
	}

	/** Starts the stand-in on a free port and points the app at it. */
	public static StandInServer startServer() throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		StandInServer server = StandInServer.start(0, dir);
		System.setProperty("broodon.server", server.baseUrl());
		return server;
	}

	public static void stopServer(StandInServer server) {
		// The property is cleared before stopping, so no later test sees this server's address.
		System.clearProperty("broodon.server");
		if (server != null) {
			server.stop();
		}
	}

	/** An account made the way CompleteDatesActivity sends it (u/saveUser2 without avatar). */
	public static void signUp(String tel, String pwd) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userTel", tel);
		// The password is sent as its MD5 hex from CommonUtil.getMd5, not as plain text, while
		// logIn types the plain text.
		params.put("userPwd", CommonUtil.getMd5(pwd));
		params.put("userExtSex", "1");
		params.put("userName", "");
		params.put("userEmail", "");
		params.put("userRegTime", "2024-01-01 12:00:00");
		// userId is the text "null", not a Java null.
		params.put("userId", "null");
		String body = HttpRequester.post2("http://app.example//u/saveUser2", params, null);
		// The reply must carry result true. The body doubles as the failure message, so a refusal
		// shows what came back.
		assertTrue(body, new JSONObject(body).getBoolean("result"));
	}

	/**
	 * Signs in on LoginActivity; returns the screen (for its toast and the next screen, which stays
	 * in the started queue).
	 */
	public static LoginActivity logIn(String tel, String pwd) throws Exception {
		// The stored user is removed first, so LoginActivity starts without one, whatever an
		// earlier step left.
		UserUtil.removeUser(RuntimeEnvironment.getApplication());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, cn.changniannian.broodon.R.id.phone, tel);
		type(login, cn.changniannian.broodon.R.id.password, pwd);
		// The toast count is taken before the click, so only a toast raised by this login ends the
		// wait.
		final int toasts = ShadowToast.shownToastCount();
		click(login, cn.changniannian.broodon.R.id.login);
		// Either the screen finishing or a new toast ends the wait; the caller tells the two
		// apart.
		waitFor("the login answer", () -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	/** Makes an account and signs in with it; returns the stored user. */
	public static UserAndExtendsVO signUpAndLogIn(String tel, String pwd) throws Exception {
		signUp(tel, pwd);
		LoginActivity login = logIn(tel, pwd);
		// nextStarted takes the first intent the login screen started, so this checks the screen
		// it opened first.
		assertEquals("BaseMainActivity", AppTestSupport.screen(AppTestSupport.nextStarted(login)));
		UserAndExtendsVO user = UserUtil.getUser(RuntimeEnvironment.getApplication());
		// The stored user must be the one just made, not one left by an earlier test.
		assertEquals(tel, user.getUsers().getUserTel());
		return user;
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Clicks the view showing exactly this text under root (action sheet and dialog buttons). */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		assertTrue(view.performClick());
	}

	public static View findText(View root, String text) {
		// Searches depth first in child order, checking the root itself first. The first match
		// wins, so when texts repeat, the view earliest in the tree is returned.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until a toast with this text has shown. */
	public static void waitForToast(final String text) throws Exception {
		// Only the latest toast is compared, so a matching toast followed by another one does not
		// end the wait.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
