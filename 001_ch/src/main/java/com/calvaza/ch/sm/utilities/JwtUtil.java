package com.calvaza.ch.sm.utilities;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;

/**
 * 生成登录令牌(JWT)
 */
public class JwtUtil
{
	/** 令牌有效期: 30分钟 */
	private static final long EXPIRE_TIME = 30 * 60 * 1000;

	/**
	 * @param username 用户名, 写入claim "username"
	 * @param secret   签名密钥 (HMAC256)
	 * @return 令牌
	 */
	public static String sign(String username, String secret)
	{
		Date expiresAt = new Date(System.currentTimeMillis() + EXPIRE_TIME);
		return JWT.create()
				.withClaim("username", username)
				.withExpiresAt(expiresAt)
				.sign(Algorithm.HMAC256(secret));
	}

	/**
	 * @throws com.auth0.jwt.exceptions.JWTVerificationException 令牌不是以 secret 签名或已过期
	 */
	public static void verify(String token, String secret)
	{
		JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
	}
}
