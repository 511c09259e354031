/*
 * Checks the table and column metadata that OrmExample reads from the Account class: the table's
 * name and category, and per field the column kind, primary key, length, scale, column name and
 * nullability, plus default values that differ by field ("0" for id, an empty string for userName,
 * "0.00" for balance).
 */
package org.apache.ibatis.annotations.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import example.Account;
import example.OrmExample;

class AnnotationMappingTest {

	@Test
	void readsTableAndColumnMappingWithDefaults() throws Exception {
		Map<String, Object> table = OrmExample.table(Account.class);
		assertEquals("t_account", table.get("name"));
		assertEquals("0", table.get("category"));

		// The outer map is keyed by the names used here (id, userName, balance, createdAt), while
		// each inner "name" entry holds the column name, as createdAt giving created_at shows.
		Map<String, Map<String, Object>> columns = OrmExample.columns(Account.class);
		assertEquals("LongColumn", columns.get("id").get("kind"));
		assertEquals(true, columns.get("id").get("primaryKey"));
		assertEquals("0", columns.get("id").get("defaultValue"));
		// The expected 64 and 2 are boxed as Integer, so these pass only if the map holds Integer
		// values; a Long 64 would not be equal.
		assertEquals(64, columns.get("userName").get("length"));
		assertEquals("", columns.get("userName").get("defaultValue"));
		assertEquals("0.00", columns.get("balance").get("defaultValue"));
		assertEquals(2, columns.get("balance").get("scale"));
		assertEquals("created_at", columns.get("createdAt").get("name"));
		assertEquals(true, columns.get("createdAt").get("nullable"));
	}
}
