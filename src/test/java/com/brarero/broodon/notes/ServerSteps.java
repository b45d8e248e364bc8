/*
 * Talks to the StandInServer directly over HTTP to create accounts and friendships outside the
 * app, and can mark one of those accounts as the user logged in on the test device. register() and
 * befriend() both go through call(), which posts form-encoded pairs and returns the response body
 * as UTF-8 text.
 */
package com.brarero.broodon.notes;

import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.util.CommonUtil;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.StandInServer;

/** Puts accounts and friendships on the stand-in server the way other users' phones would. */
final class ServerSteps {
	private final StandInServer server;

	ServerSteps(StandInServer server) {
		this.server = server;
	}

	/** Sends a form (GET when form is null) and returns the body. */
	String call(String path, String... form) throws Exception {
		// form holds alternating names and values. With no pairs, no body is written and the
		// request stays a GET; otherwise it is POSTed. For example, ("/u/login", "userTel", "139",
		// "userPwd", "x") sends userTel=139&userPwd=x, with only the values URL-encoded. A
		// non-success status makes getInputStream() throw, which fails the caller.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read() stops returning bytes, then decodes the whole body at once, so
		// multi-byte characters split across buffers stay intact.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/** Registers a phone number with a number name and returns its user. */
	UserAndExtendsVO register(String tel, String name) throws Exception {
		// Every account gets the same fixed password hash, and the login below must send that
		// identical hash.
		call("/u/saveUser2", "userTel", tel, "userPwd", CommonUtil.getMd5("123456"), "userExtSex", "1",
				"userName", name, "userEmail", "", "userRegTime", "2024-01-01 08:00:00", "userId", "null");
		String login = call("/u/login", "userTel", tel, "userPwd", CommonUtil.getMd5("123456"));
		// The login reply is JSON whose value field holds the user, and Gson maps that field onto
		// UserAndExtendsVO.
		return new Gson().fromJson(new JSONObject(login).get("value").toString(), UserAndExtendsVO.class);
	}

	/** The user is logged in on this phone. */
	void logIn(UserAndExtendsVO user) {
		// Stores the user with UserUtil.saveUser on the test application, without any server call.
		UserUtil.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** The two users become friends (a request and its acceptance). */
	void befriend(UserAndExtendsVO a, UserAndExtendsVO b) throws Exception {
		// The ids are turned into strings for the form. The request from a to b is saved first,
		// and the access call then accepts it.
		String aId = "" + a.getUsers().getUserId();
		String bId = "" + b.getUsers().getUserId();
		call("/friendNew/saveFriendRequest", "userId", aId, "targetUserId", bId, "content", "");
		call("/friendNew/addFriendAccess", "userId", aId, "targetUserId", bId);
	}
}
