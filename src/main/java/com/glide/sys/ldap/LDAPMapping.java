/*
 * The field mapping of an LDAP server config on the MID.
 */
package com.glide.sys.ldap;

public class LDAPMapping extends AbstractLDAPMapping {
}
