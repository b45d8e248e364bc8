/*
 * Persists the signed-in user as one Gson JSON string under "user" and keeps three show-once flags
 * in the same preferences, which AppContext hands out. saveUser and getUser are the two halves of
 * one round trip: the whole UserAndExtendsVO is serialized on save and rebuilt on read, so a field
 * survives only if Gson can write and read it. removeUser clears only the user entry, and the
 * guide flags stay set after a sign-out. Every method is static and reaches the store through
 * getPreferences.
 */
package com.brarero.broodon.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarero.broodon.base.AppContext;
import com.brarero.util.CommonUtil;
import com.google.gson.Gson;

/**
 * Keeps the signed-in user (as Gson JSON in AppContext's preferences) and the show-once flags
 * of the guides.
 */
public class UserUtil {

	private static final String KEY_USER = "user";
	private static final String KEY_MAIN_GUIDE = "mainGuideShown";
	private static final String KEY_MOOD_TYPE = "moodTypeShown";
	private static final String KEY_NIAN1NIAN_GUIDE = "nian1NianGuideShown";

	public UserUtil() {
	}

	/**
	 * The application context must be an AppContext, or the cast throws ClassCastException. Going
	 * through getApplicationContext lets callers pass any Activity or Service context.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return ((AppContext) context.getApplicationContext()).getPreferences();
	}

	/**
	 * The signed-in user, or null when nobody is signed in.
	 */
	public static UserAndExtendsVO getUser(Context context) {
		// A missing key yields the null default, which CommonUtil.isEmpty treats like an empty
		// string, so both mean that nobody is signed in.
		String json = getPreferences(context).getString(KEY_USER, null);
		if (CommonUtil.isEmpty(json)) {
			return null;
		}
		return new Gson().fromJson(json, UserAndExtendsVO.class);
	}

	public static void saveUser(Context context, UserAndExtendsVO user) {
		// commit writes synchronously, and its boolean result is ignored here.
		getPreferences(context).edit().putString(KEY_USER, new Gson().toJson(user)).commit();
	}

	/** Signs the user out. */
	public static void removeUser(Context context) {
		getPreferences(context).edit().remove(KEY_USER).commit();
	}

	/** Display name: nicename, else name, else phone number. */
	public static String getUserName(UserVO user) {
		// user must not be null. Example: with an empty nicename and userName "x", the result is
		// "x"; with both empty it is the telephone, which may itself be null.
		if (!CommonUtil.isEmpty(user.getUserNicename())) {
			return user.getUserNicename();
		}
		if (!CommonUtil.isEmpty(user.getUserName())) {
			return user.getUserName();
		}
		return user.getUserTel();
	}

	/** True the first time only: the main screen guide. */
	public static boolean showMainGuide(Context context) {
		return showOnce(context, KEY_MAIN_GUIDE);
	}

	/** True the first time only: the mood type hint. */
	public static boolean showMoodType(Context context) {
		return showOnce(context, KEY_MOOD_TYPE);
	}

	/** True the first time only: the letter composer guide. */
	public static boolean showNian1NianGuide(Context context) {
		return showOnce(context, KEY_NIAN1NIAN_GUIDE);
	}

	private static boolean showOnce(Context context, String key) {
		SharedPreferences preferences = getPreferences(context);
		// On the first call the flag is absent and reads as false, so it is written as true and
		// true is returned; every later call finds true and returns false. Nothing here ever
		// clears the flag.
		if (preferences.getBoolean(key, false)) {
			return false;
		}
		preferences.edit().putBoolean(key, true).commit();
		return true;
	}
}
