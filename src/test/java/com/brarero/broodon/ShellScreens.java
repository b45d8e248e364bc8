/*
 * Test helpers that let a test act as a signed-in user and work screens the way a person would:
 * find views by their visible text, tap them, follow started activities, hand results back and
 * confirm dialogs. withText walks the view tree depth-first, and shows and tap are built on it.
 * Each action then idles the main looper, so posted work runs before the test looks again. signUp
 * talks to the server through the app's own HttpRequester and stores the user with UserUtil, so it
 * must run before any screen that reads the saved user.
 */
package com.brarero.broodon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.changniannian.broodon.R;

import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.util.CommonUtil;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers for the main shell's tests: a signed-in user, and driving screens as a user does. */
public final class ShellScreens {
	private ShellScreens() {
	}

	/** Registers a phone on the server the app points at and signs it in, as the account screens do. */
	public static UserAndExtendsVO signUp(String tel) throws Exception {
		// The form mirrors the registration fields. userId is the literal string "null", and the
		// password is the MD5 of a fixed test password, the same hash the login below sends, so
		// the two calls match.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userTel", tel);
		params.put("userPwd", CommonUtil.getMd5("secret1"));
		params.put("userExtSex", "1");
		params.put("userName", "");
		params.put("userEmail", "");
		params.put("userRegTime", CommonUtil.getCurrentDateTime());
		params.put("userId", "null");
		// The registration answer is ignored. A failed registration only surfaces as a
		// JSONException when the login answer has no "value".
		HttpRequester.post2("http://app.example//u/saveUser2", params, null);
		Map<String, String> login = new HashMap<String, String>();
		login.put("userTel", tel);
		login.put("userPwd", CommonUtil.getMd5("secret1"));
		JSONObject json = new JSONObject(HttpRequester.post2("http://app.example/u/login", login, null));
		// Only the "value" member of the login answer holds the user, and Gson maps it onto
		// UserAndExtendsVO.
		UserAndExtendsVO user = new Gson().fromJson(json.get("value").toString(), UserAndExtendsVO.class);
		// Saving the user is what makes later screens find someone signed in. A second signUp
		// replaces the first.
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
		return user;
	}

	/** Every view under root whose text is exactly the given text. */
	public static List<View> withText(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, text, found);
		return found;
	}

	/**
	 * Depth-first, parent before children, so the first match is the earliest in layout order.
	 * Matching is exact string equality, so text that only contains the wanted text is not found.
	 * Buttons and EditTexts match too, being TextViews.
	 */
	private static void collect(View view, String text, List<View> found) {
		if (view instanceof android.widget.TextView
				&& text.equals(((android.widget.TextView) view).getText().toString())) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text, found);
			}
		}
	}

	/** True when a shown view (all parents visible) of the activity shows the text. */
	public static boolean shows(Activity activity, String text) {
		// withText also finds hidden views, so each one is checked with isShown, which is false
		// when the view or any ancestor is not VISIBLE.
		for (View view : withText(activity.getWindow().getDecorView(), text)) {
			if (view.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** Taps the view showing the text, or its nearest clickable parent. */
	public static void tap(Activity activity, String text) {
		List<View> views = withText(activity.getWindow().getDecorView(), text);
		// Fails with the missing text named, rather than with an IndexOutOfBoundsException from
		// get(0).
		assertTrue("no view shows " + text, !views.isEmpty());
		// With duplicates, the first one in depth-first order is tapped, whether it is shown or
		// not.
		View view = views.get(0);
		// Climbs until it reaches a clickable view or the topmost view; if nothing is clickable,
		// the topmost view is clicked anyway.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Click handlers often post work; idling the main looper runs that work before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen the activity started last, as the system would (focus included). */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// peek leaves the intent queued, so the getNextStartedActivity in back still finds it
		// afterwards.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started", intent);
		// Compares full class names, so a wrong screen fails with both names in the message.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent that was started, so it gets the extras the app
		// passed. windowFocusChanged(true) delivers the focus the system would give.
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	public static void back(Activity parent, Activity child) {
		// Only a screen that has called finish carries a result worth handing back.
		assertTrue("the screen did not close", child.isFinishing());
		// Consumes the started intent that follow peeked. receiveResult uses it to match the
		// original request when it delivers the child's result code and intent to the parent.
		Intent started = shadowOf(parent).getNextStartedActivity();
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the two-button dialog shown last. */
	public static void confirm() {
		// Relies on the dialog's layout having R.id.positiveButton. Without it, findViewById gives
		// null and the click throws.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The content of the popup window shown last. */
	public static View popup() {
		// Throws a NullPointerException when no popup window has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
