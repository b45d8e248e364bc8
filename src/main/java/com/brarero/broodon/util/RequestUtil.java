/*
 * Runs one HTTP request per call on a new thread and reports the result to a Handler. request()
 * rewrites the url through serverUrl. execute() then sends a GET, or a form-encoded POST built by
 * encode(), and reads the body. The body or the exception message goes into a Bundle on a message
 * obtained from the handler.
 */
package com.brarero.broodon.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Asynchronous HTTP call whose answer goes to a Handler: what=1 with Bundle "response" = body on any
 * HTTP answer, what=-1 when no answer came. Method numbers follow Volley: 0 GET, 1 POST (form fields).
 */
public class RequestUtil {

	private static final String TAG = "RequestUtil";

	/** Java system property holding the one server base, e.g. "http://127.0.0.1:8080". */
	public static final String SERVER_PROPERTY = "broodon.server";

	/**
	 * The hosts written in the code are placeholders for one server: when the system property
	 * "broodon.server" is set, its value replaces scheme and host, keeping path and query
	 * ("https://app.example//TalkServlet" -> base + "//TalkServlet"). Unset, the url is returned as is.
	 */
	public static String serverUrl(String url) {
		String base = System.getProperty(SERVER_PROPERTY);
		if (base == null || base.length() == 0 || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int end = start + 3;
		while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?') {
			end++;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + url.substring(end);
	}

	public void request(final String url, final int method, final Map<String, String> params,
			Object unused, final Handler handler, Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is sent on both paths, so each call sends the handler exactly one
				// reply, which it handles on its own thread.
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				try {
					String body = execute(serverUrl(url), method, params);
					msg.what = 1;
					data.putString("response", body);
				} catch (Exception e) {
					Log.e(TAG, "request failed: " + url, e);
					msg.what = -1;
					data.putString("error", String.valueOf(e.getMessage()));
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}

	private static String execute(String url, int method, Map<String, String> params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Any method number other than POST is sent as GET.
			if (method == Request.Method.POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				byte[] form = encode(params).getBytes("UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			// Reading the error stream for 4xx and 5xx returns the server's error body as a normal
			// response, so those answers still reach the handler as what=1.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				// An answer with no body gives "".
				return "";
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value gives "key=" with nothing after it, and null params give an empty
				// body.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				if (e.getValue() != null) {
					sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
		}
		return sb.toString();
	}
}
