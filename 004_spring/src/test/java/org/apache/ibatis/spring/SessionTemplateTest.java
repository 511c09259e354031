/*
 * Runs one insert, read, rename, list, map and delete cycle against master through UserDao, with
 * one Spring context shared by the whole class and closed after it. Removing row 3 at the end
 * leaves master with only its seeded rows.
 */
package org.apache.ibatis.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import example.ExampleConfig;
import example.UserDao;

class SessionTemplateTest {

	private static AnnotationConfigApplicationContext context;
	private static UserDao dao;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(ExampleConfig.class);
		dao = context.getBean(UserDao.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void runsTheStatementNamedByTheCallingClassAndMethod() {
		Map<String, Object> user = new HashMap<>();
		user.put("id", 3L);
		user.put("name", "dave");
		assertEquals(1, dao.insert(user));
		assertEquals("dave", dao.findById(null, 3).get("NAME"));

		user.put("name", "eve");
		assertEquals(1, dao.rename(user));
		List<Map<String, Object>> all = dao.findAll();
		// Three rows: master's two seeded rows plus the one inserted above, now renamed.
		assertEquals(3, all.size());
		assertEquals("eve", all.get(2).get("NAME"));
		assertEquals("alice (master)", dao.findByIdMap().get(1L).get("NAME"));

		assertEquals(1, dao.remove(3));
		// selectOne on a missing row gives null, not an exception.
		assertNull(dao.findById(null, 3));
	}
}
