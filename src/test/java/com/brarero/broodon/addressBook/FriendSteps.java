/*
 * Shared steps for the friends' tests: server calls through the app's HttpRequester, users made
 * and signed in, friendships made on the server, and list rows found by their text. user registers
 * and logs in without touching the saved login; only signIn saves a user. Tests can therefore
 * create several users and choose who the screens run as. The row helpers idle the main looper
 * first, so lists reflect pending adapter updates before they are searched.
 */
package com.brarero.broodon.addressBook;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static com.brarero.broodon.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brarero.broodon.ShellScreens;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.util.CommonUtil;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Steps for the friends' tests: users on the stand-in server, their friendships, list rows. */
public final class FriendSteps {
	private FriendSteps() {
	}

	/** Posts a form to the stand-in (the app's own client) and returns the JSON answer. */
	public static JSONObject post(String path, String... keysAndValues) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
		// the last key, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The path is appended to the host as given, so it starts with a slash.
		return new JSONObject(HttpRequester.post2("http://app.example" + path, params, null));
	}

	/** Registers a phone with a number name (not signed in). */
	public static UserAndExtendsVO user(String tel, String name) throws Exception {
		String pwd = CommonUtil.getMd5("secret1");
		post("//u/saveUser2", "userTel", tel, "userPwd", pwd, "userExtSex", "1", "userName", name, "userEmail", "",
				"userRegTime", "2024-01-01 08:00:00", "userId", "null");
		// Logs in with the same MD5 hash to get back the stored user, with the id the server gave
		// it.
		JSONObject login = post("/u/login", "userTel", tel, "userPwd", pwd);
		return new Gson().fromJson(login.get("value").toString(), UserAndExtendsVO.class);
	}

	public static String id(UserAndExtendsVO user) {
		// Made a string by concatenation, whatever type the id has, because every form value is a
		// string.
		return "" + user.getUsers().getUserId();
	}

	public static void signIn(UserAndExtendsVO user) {
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** from asks to, to accepts: friends both ways. */
	public static void befriend(UserAndExtendsVO from, UserAndExtendsVO to) throws Exception {
		// The request goes from from to to, and is then accepted with the same pair.
		post("/friendNew/saveFriendRequest", "userId", id(from), "targetUserId", id(to), "content", "hi");
		post("/friendNew/addFriendAccess", "userId", id(from), "targetUserId", id(to));
	}

	public static void waitShows(final Activity activity, final String text) throws Exception {
		waitFor(text, () -> {
			idleFor(20); // lets a re-layout (a list sized to its rows) happen
			return ShellScreens.shows(activity, text);
		});
	}

	public static String text(Activity activity, int id) {
		// Idles first, so text set by posted callbacks is there; the view must be a TextView or
		// the cast throws.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The shown row of the list that holds the text. */
	public static View row(AdapterView<?> list, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		// Only the row views the list currently holds are searched, so a row that was never laid
		// out is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!ShellScreens.withText(list.getChildAt(i), text).isEmpty()) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the row that shows the text. */
	public static void clickRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		// performItemClick also needs the adapter position and item id, so the position is looked
		// up from the row's view.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and holds the row that shows the text. */
	public static void longClickRow(AdapterView<?> list, String text) {
		// Fires the row's own long-click listener, and then idles the main looper so any popup it
		// opens is shown.
		row(list, text).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
