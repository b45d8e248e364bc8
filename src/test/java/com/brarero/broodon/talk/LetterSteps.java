package com.brarero.broodon.talk;

import android.support.v4.content.LocalBroadcastManager;

import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.util.FormFile;
import com.brarero.broodon.util.HttpRequester;
import com.brarero.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** What other phones do on the stand-in server while a test drives this one. */
public final class LetterSteps {
	private LetterSteps() {
	}

	/**
	 * Forgets the home lists of earlier tests: the local broadcast manager lives as long as the
	 * process, and their receivers would refresh lists whose signed-in user is gone.
	 */
	public static void freshBroadcasts() throws Exception {
		// Reflection on the manager's private static singleton field. Setting it to null makes the
		// next getInstance() build a new manager with no receivers registered.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Posts a form to the server the app points at and returns the JSON answer. */
	public static JSONObject call(String path, String... form) throws Exception {
		// form is read as name, value pairs and must have even length. With an odd count, form[i +
		// 1] runs past the end and throws.
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < form.length; i += 2) {
			params.put(form[i], form[i + 1]);
		}
		// Uses the same host as the app's own requests, so these calls see the same data the
		// screens show.
		return new JSONObject(HttpRequester.post2("http://app.example/" + path, params, null));
	}

	public static String id(UserAndExtendsVO user) {
		return "" + user.getUsers().getUserId();
	}

	public static void logIn(UserAndExtendsVO user) {
		// Sign-ups leave the newest user signed in, so tests that sign up an extra user call this
		// afterwards to act as "me" again.
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** The two become friends: a request and its acceptance. */
	public static void befriend(UserAndExtendsVO a, UserAndExtendsVO b) throws Exception {
		// Both the request and its acceptance are posted with a as userId and b as targetUserId.
		call("friendNew/saveFriendRequest", "userId", id(a), "targetUserId", id(b), "content", "");
		call("friendNew/addFriendAccess", "userId", id(a), "targetUserId", id(b));
	}

	/** A letter sent from the sender's phone; minutes from now (0 = at once, -1 = none), a mood or "", and its files. */
	public static void letter(UserAndExtendsVO from, String toTel, String content, int minutes, String mood,
			FormFile... files) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", id(from));
		params.put("phone", toTel);
		params.put("content", content);
		params.put("mood", mood);
		params.put("salutation", "你好:");
		params.put("signature", "老友");
		// For example, 0 gives the current minute, 60 gives a time one hour later, and -1 gives an
		// empty string, which the explore test pairs with a mood to hold the letter. The format
		// keeps only minutes.
		params.put("sendDateTime", minutes < 0 ? "" : CommonUtil.formatDate(
				new Date(System.currentTimeMillis() + minutes * 60000L), "yyyy年MM月dd日 HH:mm"));
		// Goes through the file-carrying post, so any FormFile arguments are uploaded together
		// with the form.
		HttpRequester.post("http://app.example//TalkServlet", params, files);
	}

	/** The letters between the user and the other (newest first) as the user's phone reads them. */
	public static JSONArray letters(UserAndExtendsVO self, UserAndExtendsVO other) throws Exception {
		// Only page 1 is asked for, so callers see at most the first page of letters.
		return call("mm/message", "selfUserId", id(self), "otherUserId", id(other), "otherTel",
				other.getUsers().getUserTel(), "page", "1").getJSONArray("value");
	}

	/** The user's conversation list. */
	public static JSONArray conversations(UserAndExtendsVO user) throws Exception {
		return call("m/top", "userId", id(user), "userTel", user.getUsers().getUserTel()).getJSONArray("value");
	}
}
