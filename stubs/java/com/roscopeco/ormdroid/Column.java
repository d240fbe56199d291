package com.roscopeco.ormdroid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ORMDroid's Column annotation (not served by any registry), written from this
 * project's entities: name gives the column's name (the field's name when empty), primaryKey marks
 * the key column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name() default "";

	boolean primaryKey() default false;
}
