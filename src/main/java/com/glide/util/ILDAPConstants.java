/*
 * Marker for the LDAP classes that share LDAP constants (none are used now).
 */
package com.glide.util;

public interface ILDAPConstants {
}
