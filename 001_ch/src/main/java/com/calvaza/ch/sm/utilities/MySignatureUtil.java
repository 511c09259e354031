/*
 * Computes request-parameter signatures through generateSignature, which looks up the digest
 * algorithm by the SignType constant's name.
 */
package com.calvaza.ch.sm.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数签名: 参数名按ASCII排序, 跳过空值和签名字段, 拼成 k1=v1&k2=v2, 再接 &key=密钥, 取摘要的大写十六进制
 */
public class MySignatureUtil
{
	public enum SignType { MD5 }

	private static final String FIELD_SIGN = "signature";

	public static String generateSignature(Map<String, String> data, String key, SignType signType) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// The TreeMap copy sorts keys by String order and leaves the caller's map as it was. For
		// example, {b="2", a=" 1 ", c="", signature="x"} produces "a=1&b=2&key=" followed by the
		// key.
		for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
			String value = entry.getValue();
			if (entry.getKey().equals(FIELD_SIGN) || value == null || value.trim().isEmpty()) {
				continue;
			}
			sb.append(entry.getKey()).append('=').append(value.trim()).append('&');
		}
		sb.append("key=").append(key);
		byte[] digest = MessageDigest.getInstance(signType.name()).digest(sb.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
