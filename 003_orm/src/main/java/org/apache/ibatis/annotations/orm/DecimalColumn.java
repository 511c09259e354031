/*
 * Field annotation, kept at runtime for reflection, holding decimal column metadata with a scale
 * member beside length.
 */
package org.apache.ibatis.annotations.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 小数型字段映射 
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DecimalColumn {

	String name() default "";

	String comments() default "";

	int length() default 0;

	int scale() default 0;

	boolean nullable() default true;

	/**
	 * The default value is the string "0.00", while length and scale both default to 0.
	 */
	String defaultValue() default "0.00";

	boolean primaryKey() default false;

	boolean uniqueKey() default false;
}
