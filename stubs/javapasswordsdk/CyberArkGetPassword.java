/*
 * Stand-in for the password-vault vendor SDK (not served by any registry): the marker annotation
 * that the SDK puts on classes fetching passwords. It has no elements.
 */
package javapasswordsdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CyberArkGetPassword {
}
