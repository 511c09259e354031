/*
 * Routes each connection request to one of its configured target data sources by the key that
 * setRoute stored for the current thread; a null key falls back to the default target.
 */
package com.mmb.framework.support;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 按线程选择数据源，未设置时使用主数据源
 *
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	public static final String MASTER = "master";

	private static final ThreadLocal<String> ROUTE = new ThreadLocal<>();

	public static void setRoute(String route) {
		ROUTE.set(route);
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return ROUTE.get();
	}
}
