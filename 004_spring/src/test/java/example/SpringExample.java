package example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Reads one row through the master data source and one through the "other" sign.
 * Run: mvn -q -pl 004_spring test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.SpringExample
 */
public class SpringExample {

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
			UserDao dao = context.getBean(UserDao.class);
			System.out.println("master: " + dao.findById(null, 1));
			System.out.println("other:  " + dao.findById(ExampleConfig.OTHER, 1));
		}
	}
}
