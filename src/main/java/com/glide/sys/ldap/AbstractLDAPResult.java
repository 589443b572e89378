/*
 * The entries of one LDAP search, read one at a time as a table of attribute name to value (values
 * of multi-valued attributes joined by newlines) plus "dn". Reaching the end closes the search; an
 * error that ends it early is kept for getError.
 */
package com.glide.sys.ldap;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public abstract class AbstractLDAPResult {
    protected final AbstractLDAP fLDAP;
    protected final InitialLdapContext fContext;
    protected final NamingEnumeration<?> fAnswer;
    protected NamingException fError;

    protected AbstractLDAPResult(AbstractLDAP ldap, InitialLdapContext context, NamingEnumeration<?> answer) {
        fLDAP = ldap;
        fContext = context;
        fAnswer = answer;
    }

    public boolean hasMore() {
        try {
            if (fAnswer != null && fAnswer.hasMore())
                return true;
        } catch (NamingException e) {
            // a broken or size-limited search ends here
            fError = e;
        }
        close();
        return false;
    }

    /** The next entry, or null at the end. */
    public Hashtable<String, String> next() {
        if (!hasMore())
            return null;
        try {
            SearchResult sr = (SearchResult) fAnswer.next();
            Hashtable<String, String> record = toRecord(sr.getAttributes());
            record.put("dn", sr.getNameInNamespace());
            return record;
        } catch (NamingException e) {
            fError = e;
            close();
            return null;
        }
    }

    /** The error that ended the search before all entries were read, or null. */
    public NamingException getError() {
        return fError;
    }

    static Hashtable<String, String> toRecord(Attributes attrs) throws NamingException {
        Hashtable<String, String> record = new Hashtable<String, String>();
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore()) {
            Attribute a = all.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.size(); i++) {
                Object v = a.get(i);
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(v instanceof byte[] ? java.util.Base64.getEncoder().encodeToString((byte[]) v) : String.valueOf(v));
            }
            record.put(a.getID(), sb.toString());
        }
        return record;
    }

    public void close() {
        try {
            if (fAnswer != null)
                fAnswer.close();
        } catch (NamingException e) {
            // nothing to close
        }
    }
}
