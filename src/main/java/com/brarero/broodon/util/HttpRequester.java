/*
 * Sends multipart/form-data POSTs over HttpURLConnection. send() builds the whole body in memory:
 * each text param with a value, then each non-null file with its bytes, then the closing boundary.
 * It then opens the connection to the url passed through RequestUtil.serverUrl and writes the
 * body. post() and post2() only read the answer, and both always disconnect.
 */
package com.brarero.broodon.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking multipart/form-data uploads. Run these on a worker thread.
 */
public class HttpRequester {

	/**
	 * Separates the parts, so it must not occur inside any part's content; each part starts with
	 * "--" plus this, and the body ends with "--" plus this plus "--".
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";
	private static final String CRLF = "\r\n";

	/**
	 * Posts the params and files; true when the server answers HTTP 200.
	 */
	public static boolean post(String url, Map<String, String> params, FormFile[] files)
			throws Exception {
		HttpURLConnection conn = send(url, params, files);
		try {
			return conn.getResponseCode() == 200;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Posts the params and files; returns the response body on HTTP 200, else null.
	 */
	public static String post2(String url, Map<String, String> params, FormFile[] files)
			throws Exception {
		HttpURLConnection conn = send(url, params, files);
		try {
			// Any other status, other 2xx codes included, gives null, just as post() gives false
			// for them.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Builds the multipart body (text params first, then the files; null params, null slots and a
	 * null array are skipped) and sends it.
	 */
	private static HttpURLConnection send(String url, Map<String, String> params, FormFile[] files)
			throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				StringBuilder part = new StringBuilder();
				// For {"uid": "7"} this writes the delimiter line, Content-Disposition: form-data;
				// name="uid", the text/plain header, a blank line and then 7, each line ending in
				// CRLF.
				part.append("--").append(BOUNDARY).append(CRLF);
				part.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
						.append("\"").append(CRLF);
				part.append("Content-Type: text/plain; charset=UTF-8").append(CRLF).append(CRLF);
				part.append(entry.getValue()).append(CRLF);
				body.write(part.toString().getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (FormFile formFile : files) {
				if (formFile == null) {
					continue;
				}
				StringBuilder head = new StringBuilder();
				head.append("--").append(BOUNDARY).append(CRLF);
				head.append("Content-Disposition: form-data; name=\"")
						.append(formFile.getParameterName()).append("\"; filename=\"")
						.append(formFile.getFileName()).append("\"").append(CRLF);
				head.append("Content-Type: ").append(formFile.getContentType()).append(CRLF)
						.append(CRLF);
				body.write(head.toString().getBytes("UTF-8"));
				// The file's bytes go into the body unchanged, followed by a CRLF before the next
				// delimiter.
				InputStream in = new FileInputStream(formFile.getFile());
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				body.write(CRLF.getBytes("UTF-8"));
			}
		}
		// Written even when there are no params and no files, so an empty upload is just this
		// closing line.
		body.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
		byte[] data = body.toByteArray();

		HttpURLConnection conn = (HttpURLConnection) new URL(RequestUtil.serverUrl(url))
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		// The exact length, known because the body was built first, lets the connection send it
		// without chunking.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.flush();
		out.close();
		return conn;
	}
}
