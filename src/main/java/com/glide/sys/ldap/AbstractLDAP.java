/*
 * One LDAP server connection setup, from its server config (ldap_server_config: server_url,
 * login_distinguished_name, login_password, rdn as the base DN, connect_timeout and read_timeout
 * in seconds) or an explicit URL. setup builds the JNDI environment; searches open a context that
 * CommonLDAPUtil.releaseResources closes.
 */
package com.glide.sys.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

public abstract class AbstractLDAP {
    protected AbstractLDAPConfig fConfig;
    protected String fLDAPUrl;
    protected String[] fAttributes;

    public void setConfig(AbstractLDAPConfig config) {
        fConfig = config;
    }

    public AbstractLDAPConfig getConfig() {
        return fConfig;
    }

    public void setLDAPUrl(String url) {
        fLDAPUrl = url;
    }

    /** Attributes to return from searches, comma separated; empty means all. */
    public void setAttributes(String attributes) {
        fAttributes = attributes == null || attributes.trim().isEmpty() ? null : attributes.trim().split("\\s*,\\s*");
    }

    protected abstract AbstractLDAPResult newResult(InitialLdapContext context, NamingEnumeration<?> answer);

    /** The JNDI environment for this server, or null when there is no server URL. */
    public Hashtable<String, String> setup() {
        String url = fLDAPUrl != null && !fLDAPUrl.isEmpty() ? fLDAPUrl : (fConfig == null ? null : fConfig.getValue("server_url"));
        if (url == null || url.trim().isEmpty())
            return null;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url.trim());
        env.put(Context.REFERRAL, "follow");
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        if (fConfig != null) {
            String user = fConfig.getValue("login_distinguished_name");
            if (user != null && !user.isEmpty()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, user);
                String pw = fConfig.getValue("login_password");
                env.put(Context.SECURITY_CREDENTIALS, pw == null ? "" : pw);
            }
            putMillis(env, "com.sun.jndi.ldap.connect.timeout", fConfig.getValue("connect_timeout"));
            putMillis(env, "com.sun.jndi.ldap.read.timeout", fConfig.getValue("read_timeout"));
        }
        return env;
    }

    private static void putMillis(Hashtable<String, String> env, String key, String seconds) {
        if (seconds != null && seconds.trim().matches("\\d+") && Integer.parseInt(seconds.trim()) > 0)
            env.put(key, String.valueOf(Integer.parseInt(seconds.trim()) * 1000L));
    }

    /** An open context to the server, closed by CommonLDAPUtil.releaseResources. */
    public InitialLdapContext connect() throws NamingException {
        Hashtable<String, String> env = setup();
        if (env == null)
            throw new NamingException("No LDAP server URL configured");
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        CommonLDAPUtil.register(ctx);
        return ctx;
    }

    /** The full DN for an rdn below the configured base DN. */
    public String getSearchRDN(String rdn) {
        return CommonLDAPUtil.fullDN(rdn, fConfig == null ? null : fConfig.getValue("rdn"));
    }

    /**
     * Searches below rdn (the base DN when null) with the filter, one level or the whole subtree;
     * a failed bind or search is thrown, its NamingException as the cause.
     */
    public AbstractLDAPResult getMatchingAllAttrs(String rdn, String filter, boolean oneLevel) {
        try {
            InitialLdapContext ctx = connect();
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(oneLevel ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
            ctls.setReturningAttributes(fAttributes);
            String f = filter == null || filter.trim().isEmpty() ? "(objectclass=*)" : filter.replaceAll("[\r\n]", "");
            return newResult(ctx, ctx.search(getSearchRDN(rdn), f, ctls));
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The attributes of one entry by DN (with "dn"), limited to the set attributes when
     * onlySetAttributes is true; a failed bind or read is thrown, its NamingException as the cause.
     */
    public Hashtable<String, String> getLDAPRecord(String dn, boolean onlySetAttributes) {
        try {
            InitialLdapContext ctx = connect();
            Attributes attrs = onlySetAttributes && fAttributes != null ? ctx.getAttributes(dn, fAttributes) : ctx.getAttributes(dn);
            Hashtable<String, String> record = AbstractLDAPResult.toRecord(attrs);
            record.put("dn", dn);
            return record;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }
}
