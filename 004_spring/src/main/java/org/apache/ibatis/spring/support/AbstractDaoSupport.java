/*
 * Base for DAOs that reach the injected Session or JdbcTemplate through getters which first point
 * DynamicDataSource at a route: a given sign selects that route, otherwise the master. The same
 * injected objects are returned on every call and only the route changes, so the getter must be
 * called before running SQL on its result.
 */
package org.apache.ibatis.spring.support;

import com.mmb.framework.support.DynamicDataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;

/**
 * 自動選擇Session和JdbcTemplate的數據源
 *
 */
public abstract class AbstractDaoSupport implements InitializingBean {

	private Session session;

	private JdbcTemplate jdbcTemplate;
	@Autowired
	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * 获取主数据源的Session连接
	 */
	public Session getSession() {
		return getSession(null);
	}
	/**
	 * 获取指定的session数据源
	 */
	public Session getSession(String sessionFactorySign) {
		dynamicSession(sessionFactorySign);
		return this.session;
	}
	/**
	 * 获取指定的jdbc数据源
	 */
	public JdbcTemplate getJdbcTemplate(String sessionFactorySign) {
		dynamicSession(sessionFactorySign);
		return jdbcTemplate;
	}
	/**
	 * 获取主数据源的JdbcTemplate链接
	 */
	public JdbcTemplate getJdbcTemplate() {
		return getJdbcTemplate(null);
	}

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void afterPropertiesSet() throws Exception {
		// Fails bean initialization if either collaborator was not injected, rather than failing
		// later on first use.
		Assert.notNull(this.jdbcTemplate, "Property 'JdbcTemplate' is required");
		Assert.notNull(this.session, "Property 'session' is required");
	}

	/**
	 * 动态设置数据源，未指定时使用主数据源
	 */
	private void dynamicSession(String sessionFactorySign) {
		// Both null and the empty string fall back to DynamicDataSource.MASTER, which is how the
		// no-argument getters reach the master.
		if(null != sessionFactorySign && !"".equals(sessionFactorySign))
			DynamicDataSource.setRoute(sessionFactorySign);
		else
			DynamicDataSource.setRoute(DynamicDataSource.MASTER);
	}
}
