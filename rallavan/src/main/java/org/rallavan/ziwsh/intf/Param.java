package org.rallavan.ziwsh.intf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the config entry that a constructor parameter is wired from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
	/**
	 * Runtime retention is needed because the wiring reads it by reflection.
	 */
	String value();
}
