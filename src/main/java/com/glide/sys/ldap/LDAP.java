/*
 * LDAP server access for the MID, configured from an ldap_server_config record by id.
 */
package com.glide.sys.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.ldap.InitialLdapContext;

public class LDAP extends AbstractLDAP {
    public void setConfigID(String id) {
        setConfig(LDAPConfig.get(id));
    }

    @Override
    protected AbstractLDAPResult newResult(InitialLdapContext context, NamingEnumeration<?> answer) {
        return new LDAPResult(this, context, answer);
    }
}
