/*
 * Wires the Spring context of the examples and tests: two H2 in-memory databases, each given the
 * same schema and its own data script, sit behind one DynamicDataSource keyed "master" and
 * "other". That routed source feeds both the MyBatis SqlSessionFactory and a JdbcTemplate, so both
 * kinds of access follow the same per-thread route, and SessionTemplate wraps a SqlSessionTemplate
 * over the factory.
 */
package example;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.spring.SessionTemplate;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.mmb.framework.support.DynamicDataSource;

/**
 * Two in-memory H2 databases behind one DynamicDataSource: "master" and "other".
 */
@Configuration
public class ExampleConfig {

	public static final String OTHER = "other";

	private static DataSource h2(String name, String data) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
		// DriverManagerDataSource opens a fresh connection per request, so without it the schema
		// and data would be lost once the populator's connection closes.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
		// schema.sql runs before the data script, so the tables exist when the rows are inserted.
		new ResourceDatabasePopulator(new ClassPathResource("example/schema.sql"), new ClassPathResource(data)).execute(ds);
		return ds;
	}

	@Bean
	public DataSource dataSource() {
		DataSource master = h2(DynamicDataSource.MASTER, "example/master.sql");
		Map<Object, Object> targets = new HashMap<>();
		targets.put(DynamicDataSource.MASTER, master);
		targets.put(OTHER, h2(OTHER, "example/other.sql"));
		DynamicDataSource dynamic = new DynamicDataSource();
		dynamic.setTargetDataSources(targets);
		// The default target serves a null key and, through AbstractRoutingDataSource's lenient
		// fallback, any key missing from the map, so an unknown route still reaches master.
		dynamic.setDefaultTargetDataSource(master);
		return dynamic;
	}

	@Bean
	public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
		SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
		factory.setDataSource(dataSource);
		// Only UserDao.xml is registered, so every statement id a session resolves must be defined
		// in that file.
		factory.setMapperLocations(new ClassPathResource("example/UserDao.xml"));
		return factory.getObject();
	}

	@Bean
	public SessionTemplate session(SqlSessionFactory sqlSessionFactory) {
		return new SessionTemplate(new SqlSessionTemplate(sqlSessionFactory));
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public UserDao userDao() {
		return new UserDao();
	}
}
