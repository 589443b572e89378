/*
 * Stand-in for the password-vault vendor SDK: how the values of a query are matched, exactly or
 * as regular expressions.
 */
package javapasswordsdk;

public enum PasswordQueryFormat {
	EXACT, REGEXP
}
