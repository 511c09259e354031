/*
 * Field annotation, kept at runtime so reflection can read it, holding column metadata: name,
 * comments, length, default value, nullability and key flags.
 */
package org.apache.ibatis.annotations.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日期型字段映射 
 */
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateColumn {
	String name() default "";

	String comments() default "";

	int length() default 0;

	String defaultValue() default "";

	boolean nullable() default true;

	/**
	 * Both key flags default to false, so a bare annotation marks no key.
	 */
	boolean primaryKey() default false;

	boolean uniqueKey() default false;

}
