package example;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.annotations.orm.TableEntity;

/**
 * Reads the table and column mapping of an annotated entity by reflection and prints it.
 * Run: mvn -q -pl 003_orm test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.OrmExample
 */
public class OrmExample {

	/** The attributes of the table annotation, defaults included. */
	public static Map<String, Object> table(Class<?> type) throws Exception {
		return attributes(type.getAnnotation(TableEntity.class));
	}

	/** Field name to the column annotation's kind and attributes, defaults included. */
	public static Map<String, Map<String, Object>> columns(Class<?> type) throws Exception {
		Map<String, Map<String, Object>> columns = new LinkedHashMap<>();
		for (Field field : type.getDeclaredFields()) {
			for (Annotation column : field.getAnnotations()) {
				Map<String, Object> values = new LinkedHashMap<>();
				values.put("kind", column.annotationType().getSimpleName());
				values.putAll(attributes(column));
				columns.put(field.getName(), values);
			}
		}
		return columns;
	}

	private static Map<String, Object> attributes(Annotation annotation) throws Exception {
		Map<String, Object> values = new LinkedHashMap<>();
		for (Method m : annotation.annotationType().getDeclaredMethods()) {
			values.put(m.getName(), m.invoke(annotation));
		}
		return values;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("table " + table(Account.class));
		columns(Account.class).forEach((field, column) -> System.out.println("  " + field + " -> " + column));
	}
}
