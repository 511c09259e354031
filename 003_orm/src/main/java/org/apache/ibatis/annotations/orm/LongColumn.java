/*
 * Field annotation, kept at runtime for reflection, holding long-integer column metadata with the
 * same members as DateColumn and StringColumn.
 */
package org.apache.ibatis.annotations.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 长整型字段映射 
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface LongColumn {

	String name() default "";

	String comments() default "";

	int length() default 0;

	boolean nullable() default true;

	/**
	 * The default value is the string "0", not an empty string as in DateColumn.
	 */
	String defaultValue() default "0";

	boolean primaryKey() default false;

	boolean uniqueKey() default false;
}
