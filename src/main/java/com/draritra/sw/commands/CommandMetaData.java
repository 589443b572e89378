/*
 * Marks a discovery command with the OS family (and optionally OS types) it serves; among
 * candidates the lowest order wins.
 */
package com.draritra.sw.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandMetaData {
    String applyToOsFamily();

    String[] applyToOsType() default {};

    int order() default 0;
}
