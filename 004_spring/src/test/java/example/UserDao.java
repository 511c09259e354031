/*
 * Example DAO whose findById and count pick the database by sign, while the other methods call
 * getSession() with none, which the tests show reaching master; each passes only its argument on.
 */
package example;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.spring.support.AbstractDaoSupport;

/**
 * Each method runs the statement "example.UserDao.&lt;method&gt;" of example/UserDao.xml.
 */
public class UserDao extends AbstractDaoSupport {

	public Map<String, Object> findById(String sign, long id) {
		return getSession(sign).selectOne(id);
	}

	public List<Map<String, Object>> findAll() {
		return getSession().selectList();
	}

	public Map<Long, Map<String, Object>> findByIdMap() {
		// "ID" names the key column; H2 reports unquoted column names in upper case, which is why
		// callers read "NAME" from the rows.
		return getSession().selectMap("ID");
	}

	public int insert(Map<String, Object> user) {
		return getSession().insert(user);
	}

	public int rename(Map<String, Object> user) {
		return getSession().update(user);
	}

	public int remove(long id) {
		return getSession().delete(id);
	}

	public int count(String sign) {
		return getJdbcTemplate(sign).queryForObject("select count(*) from users", Integer.class);
	}
}
