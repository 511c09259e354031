/*
 * Field annotation, kept at runtime for reflection, holding string column metadata: name,
 * comments, length, default value, nullability and key flags.
 */
package org.apache.ibatis.annotations.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字符型字段映射 
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface StringColumn {
	String name() default "";

	String comments() default "";

	int length() default 0;

	boolean nullable() default true;

	String defaultValue() default "";

	/**
	 * primaryKey and uniqueKey are independent booleans, so both may be set true at once.
	 */
	boolean primaryKey() default false;

	boolean uniqueKey() default false;
}
