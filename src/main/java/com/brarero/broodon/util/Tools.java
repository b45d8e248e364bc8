/*
 * Display-text helpers: colon handling for salutations, fallback chains for user and friend names,
 * mood labels, and the reply names taken from the latest letter of a conversation, plus screen
 * width and mobile-number checks. getName builds on reduceColon and getCall, and getCall falls
 * back to getUserName.
 */
package com.brarero.broodon.util;

import java.util.HashMap;
import java.util.List;

import android.content.Context;

import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.talk.VO.MessageVO;
import com.brarero.util.CommonUtil;

/**
 * Text helpers for names, salutations and moods.
 */
public class Tools {

	/** Mood labels for the codes "1".."7". */
	private static final String[] MOODS = { "恐惧", "悲伤", "忧愁", "开心", "思念", "惊讶", "愤怒" };

	/** Ends the text with one ":" (an existing trailing colon is not doubled); null gives "". */
	public static String addColon(String text) {
		if (CommonUtil.isEmpty(text)) {
			return "";
		}
		// Example: "Li：" becomes "Li:", because the full-width colon is stripped before the ASCII
		// one is added.
		return reduceColon(text) + ":";
	}

	/** Same as addColon. */
	public static String addColon2(String text) {
		return addColon(text);
	}

	/** Removes trailing colons (":" or "："); null gives "". */
	public static String reduceColon(String text) {
		if (CommonUtil.isEmpty(text)) {
			return "";
		}
		// Whitespace is trimmed once, before stripping, so "a: :" gives "a: " because stripping
		// stops at the space.
		String result = text.trim();
		while (result.endsWith(":") || result.endsWith("：")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Display name of a user: friend name (remark), nickname, name, then telephone. */
	public static String getUserName(UserVO user) {
		if (user == null) {
			return "";
		}
		if (!CommonUtil.isEmpty(user.getFriendName())) {
			return user.getFriendName();
		}
		return getUserName2(user);
	}

	/** The user's own name, without the remark: nickname, name, then telephone. */
	public static String getUserName2(UserVO user) {
		if (user == null) {
			return "";
		}
		if (!CommonUtil.isEmpty(user.getUserNicename())) {
			return user.getUserNicename();
		}
		if (!CommonUtil.isEmpty(user.getUserName())) {
			return user.getUserName();
		}
		return CommonUtil.isEmpty(user.getUserTel()) ? "" : user.getUserTel();
	}

	/** Display name of a friend: remark, nickname, name, then telephone. */
	public static String getFriendName(FriendVO friend) {
		if (friend == null) {
			return "";
		}
		if (!CommonUtil.isEmpty(friend.getFriendContent())) {
			return friend.getFriendContent();
		}
		if (!CommonUtil.isEmpty(friend.getUserNicename())) {
			return friend.getUserNicename();
		}
		if (!CommonUtil.isEmpty(friend.getUserName())) {
			return friend.getUserName();
		}
		return CommonUtil.isEmpty(friend.getUserTel()) ? "" : friend.getUserTel();
	}

	/** The given salutation or signature, or else the user's display name. */
	public static String getCall(String call, UserVO user) {
		if (!CommonUtil.isEmpty(call)) {
			return call;
		}
		return getUserName(user);
	}

	/** Label of a mood code "1".."7"; "" for anything else. */
	public static String getMood(String code) {
		try {
			// A null or non-numeric code throws NumberFormatException, which is caught. "4" gives
			// MOODS[3], while "0" or "8" give "".
			int index = Integer.parseInt(code);
			if (index >= 1 && index <= MOODS.length) {
				return MOODS[index - 1];
			}
		} catch (Exception e) {
			// not a mood code
		}
		return "";
	}

	/**
	 * Names for a reply in a conversation with the given user, taken from the latest letter
	 * between the two: "receive" is how to address the other user, "send" how the current user
	 * signs. The map is empty when there are no letters.
	 */
	public static HashMap<String, String> getName(Context context, List<MessageVO> messages, UserVO other) {
		HashMap<String, String> names = new HashMap<String, String>();
		if (messages == null || messages.isEmpty()) {
			return names;
		}
		MessageVO latest = null;
		for (MessageVO message : messages) {
			// Of letters with equal send times, the first in list order wins. Null entries are
			// skipped, so a list holding only nulls gives an empty map.
			if (message != null && (latest == null || message.getSendTime() > latest.getSendTime())) {
				latest = message;
			}
		}
		if (latest == null) {
			return names;
		}
		UserVO me = null;
		UserAndExtendsVO user = UserUtil.getUser(context);
		if (user != null) {
			me = user.getUsers();
		}
		// With no logged-in user, every letter counts as coming from the other side.
		boolean sentByMe = me != null && latest.getSendUserid() != null
				&& latest.getSendUserid().longValue() == me.getUserId();
		if (sentByMe) {
			// My last salutation addressed the other user and my signature named me, so both are
			// reused. From the other user it is the reverse: their signature names them and their
			// salutation named me. Each falls back through getCall, e.g. a signature "Wang:" gives
			// receive "Wang".
			names.put("receive", getCall(reduceColon(latest.getSalutation()), other));
			names.put("send", getCall(reduceColon(latest.getSignature()), me));
		} else {
			names.put("receive", getCall(reduceColon(latest.getSignature()), other));
			names.put("send", getCall(reduceColon(latest.getSalutation()), me));
		}
		return names;
	}

	public static int getScreenWidth(Context context) {
		// In pixels, for the display's current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** True for an 11-digit mainland mobile number (1[3-9] followed by 9 digits). */
	public static boolean isMobileNO(String mobile) {
		if (mobile == null) {
			return false;
		}
		// matches() needs the whole string to fit, so a +86 prefix or spaces fail.
		return mobile.matches("1[3-9]\\d{9}");
	}
}
