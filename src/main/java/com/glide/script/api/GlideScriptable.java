/*
 * Marks a Java class as exposed to scripts under the given name.
 */
package com.glide.script.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GlideScriptable {
	String name();
}
