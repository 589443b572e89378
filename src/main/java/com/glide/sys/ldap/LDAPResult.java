/*
 * Search results of an LDAP connection of this program.
 */
package com.glide.sys.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.ldap.InitialLdapContext;

public class LDAPResult extends AbstractLDAPResult {
    public LDAPResult(LDAP ldap, InitialLdapContext context, NamingEnumeration<?> answer) {
        super(ldap, context, answer);
    }
}
