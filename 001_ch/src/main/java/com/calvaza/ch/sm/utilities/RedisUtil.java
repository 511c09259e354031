/*
 * Wraps four string-valued Redis operations: get, increment, expire in seconds, and set with a
 * time limit. Every method uses the static template that Spring sets, so a call made before
 * injection throws NullPointerException.
 */
package com.calvaza.ch.sm.utilities;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis操作. 代码里用 new 创建 (Redis_map), 所以模板放在静态字段里: Spring 启动时创建本类的一个
 * 组件实例, 注入按 spring.redis.* 配置好的 StringRedisTemplate, 之后所有实例共用它.
 */
@Component
public class RedisUtil
{
	private static StringRedisTemplate redisTemplate;

	@Autowired
	public void setRedisTemplate(StringRedisTemplate template)
	{
		redisTemplate = template;
	}

	public Object get(String key)
	{
		return redisTemplate.opsForValue().get(key);
	}

	/** 计数加一, 返回加后的值 */
	public long increment(String key)
	{
		// Redis treats a missing key as 0, so the first call on a new key returns 1.
		return redisTemplate.opsForValue().increment(key);
	}

	/** 设置失效时间(秒) */
	public boolean expire(String key, long seconds)
	{
		// Comparing with Boolean.TRUE turns a null result from the template into false.
		return Boolean.TRUE.equals(redisTemplate.expire(key, seconds, TimeUnit.SECONDS));
	}

	/** 写入值, 并在给定秒数后失效 */
	public void setBySeconds(String key, long seconds, String value)
	{
		redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
	}
}
