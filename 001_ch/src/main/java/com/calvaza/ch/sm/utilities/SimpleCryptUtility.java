/*
 * Unrelated static helpers: MD5 hex, salted PBKDF2 password hashing and checking, dash-free UUIDs,
 * AES encryption with Base64 output, and Base64 encoding. passwordHash stores "salt$hash", and
 * passwordMatches splits on '$'. When there is no '$', passwordMatches compares against md5Encrypt
 * of the password instead.
 */
package com.calvaza.ch.sm.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要、加解密和编码
 */
public class SimpleCryptUtility
{
	private static final String AES = "AES/ECB/PKCS5Padding";

	/**
	 * @return 32位小写十六进制MD5
	 */
	public static String md5Encrypt(String data) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Lowercase "%02x" gives two characters per byte, so the 16-byte MD5 digest always
			// yields 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * @return 加盐的密码散列(PBKDF2WithHmacSHA256): 盐和散列的Base64, 以$分隔
	 */
	public static String passwordHash(String password) throws Exception
	{
		// A fresh random salt on each call means the same password hashes to a different string
		// each time. The 12-byte salt encodes to 16 Base64 characters and the 32-byte hash to 44.
		byte[] salt = new byte[12];
		new SecureRandom().nextBytes(salt);
		return base64Encode(salt) + "$" + base64Encode(pbkdf2(password, salt));
	}

	/**
	 * @param stored passwordHash 的结果, 或旧账户的 md5Encrypt 结果
	 * @return 密码与所存散列相符时为true
	 */
	public static boolean passwordMatches(String password, String stored) throws Exception
	{
		int split = stored.indexOf('$');
		// Standard Base64 text contains no '$', so the first '$' is the separator. An MD5 hex
		// string has none and takes the branch below.
		if (split < 0) {
			// MessageDigest.isEqual compares whole arrays in time that does not depend on where
			// the first difference lies.
			return MessageDigest.isEqual(md5Encrypt(password).getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
		}
		byte[] salt = Base64.getDecoder().decode(stored.substring(0, split));
		return MessageDigest.isEqual(pbkdf2(password, salt), Base64.getDecoder().decode(stored.substring(split + 1)));
	}

	private static byte[] pbkdf2(String password, byte[] salt) throws Exception
	{
		// Uses 600000 iterations and a 256-bit (32-byte) result. passwordHash and passwordMatches
		// both call this method, so changing either number makes existing stored hashes stop
		// matching.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}

	/**
	 * @return 32位不带横线的UUID
	 */
	public static String getUUID()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * AES加密, key 为 16/24/32 字节的密钥串
	 * @return 密文的Base64串
	 */
	public static String aesEncrypt(String data, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance(AES);
		// The UTF-8 bytes of the key string are the AES key. Any length other than 16, 24 or 32
		// bytes makes init throw InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return base64Encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * AES解密 aesEncrypt 的结果
	 */
	public static String aesDecrypt(String data, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped Base64 input still decodes.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
	}

	public static String base64Encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
