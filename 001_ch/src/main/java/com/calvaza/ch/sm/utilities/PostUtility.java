/*
 * Sends HTTP POST requests through one private post method. doPost form-encodes a map, while
 * sendJsonPost and sendPost pass a ready body string, each with its own Content-Type. post writes
 * the body as UTF-8 and returns the response body decoded as UTF-8. doPost lets IOException
 * escape, whereas the other two print it and return null.
 */
package com.calvaza.ch.sm.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 发送HTTP POST请求
 */
public class PostUtility
{
	/**
	 * 表单方式(application/x-www-form-urlencoded)提交参数
	 * @return 响应内容
	 */
	public static String doPost(String url, Map<String, String> params) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The separator goes before every pair but the first, so {a="1", b="x y"} gives
			// "a=1&b=x+y". Pair order follows the map's iteration order.
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as an empty one, "k=", instead of failing.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return post(url, body.toString(), "application/x-www-form-urlencoded; charset=UTF-8");
	}

	/**
	 * 以JSON串为请求体提交
	 * @return 响应内容, 失败时为null
	 */
	public static String sendJsonPost(String url, String json)
	{
		try {
			return post(url, json, "application/json; charset=UTF-8");
		} catch (IOException e) {
			System.err.println("PostUtility: sendJsonPost: " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * 提交原样的参数串 (如 a=1&b=2)
	 * @return 响应内容, 失败时为null
	 */
	public static String sendPost(String url, String param)
	{
		try {
			return post(url, param, "application/x-www-form-urlencoded; charset=UTF-8");
		} catch (IOException e) {
			System.err.println("PostUtility: sendPost: " + url + " failed: " + e);
			return null;
		}
	}

	private static String post(String url, String body, String contentType) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			// Connecting may take up to 10 seconds and each read up to 30 seconds; a timeout
			// arrives as an IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// setDoOutput(true) above is what allows getOutputStream. The stream is closed before
			// the response is read.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// For a status of 400 or above, getInputStream throws an IOException. An error
			// response therefore becomes an exception, or null in the two wrappers, and its body
			// is not read.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				in.transferTo(buffer);
				return buffer.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs in finally, so the connection is released on success and on failure alike.
			conn.disconnect();
		}
	}
}
