/*
 * Checks both sides of AbstractDaoSupport: a DAO from the Spring context reads each database by
 * sign, and a bare DAO fails in afterPropertiesSet unless both the session and the JdbcTemplate
 * are set.
 */
package org.apache.ibatis.spring.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.ibatis.spring.SessionTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import example.ExampleConfig;
import example.UserDao;

class AbstractDaoSupportTest {

	@Test
	void routesBySignAndFallsBackToMaster() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
			UserDao dao = context.getBean(UserDao.class);
			assertEquals("bob (other)", dao.findById(ExampleConfig.OTHER, 1).get("NAME"));
			assertEquals("alice (master)", dao.findById(null, 1).get("NAME"));
			assertEquals(1, dao.count(ExampleConfig.OTHER));
			// The empty sign counts 2 rows, against 1 for "other", so it routes to master as a
			// null sign does.
			assertEquals(2, dao.count(""));
		}
	}

	@Test
	void failsAtStartWithoutItsInjections() {
		UserDao noSession = new UserDao();
		noSession.setJdbcTemplate(new JdbcTemplate());
		assertThrows(IllegalArgumentException.class, noSession::afterPropertiesSet);
		UserDao noJdbcTemplate = new UserDao();
		// SessionTemplate(null) only needs to be a non-null session here; the failure must come
		// from the missing JdbcTemplate.
		noJdbcTemplate.setSession(new SessionTemplate(null));
		assertThrows(IllegalArgumentException.class, noJdbcTemplate::afterPropertiesSet);
	}
}
