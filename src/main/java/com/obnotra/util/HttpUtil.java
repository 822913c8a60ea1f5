/*
 * Fetches a text response from the version server with one plain GET.
 */
package com.obnotra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/**
	 * Public and mutable so tests can redirect it. No slash is added before the path.
	 */
	public static String BASE_URL = "http://localhost:8080";//版本服务器地址

	/**
	 * GET 请求 BASE_URL + path，返回响应内容
	 */
	public static String getRequest(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
		conn.setConnectTimeout(5 * 1000);
		// HttpURLConnection throws from getInputStream on an error status of 400 or above, so
		// callers get an IOException rather than an error body.
		try (InputStream is = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = is.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
