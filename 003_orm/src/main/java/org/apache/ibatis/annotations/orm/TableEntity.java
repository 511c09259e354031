/*
 * Type-level annotation, kept at runtime for reflection, holding a name, comments and a category
 * for an annotated class.
 */
package org.apache.ibatis.annotations.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体映射注解
 */
@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface TableEntity {
	String name() default "";

	String comments() default "";

	// The category is a string whose default is "0", not a numeric value.
	String category() default "0";

}
