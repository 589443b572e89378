/*
 * The field mapping (transform map id) a server config uses to import its records.
 */
package com.glide.sys.ldap;

public abstract class AbstractLDAPMapping {
    private String fID;

    public void setID(String id) {
        fID = id;
    }

    public String getID() {
        return fID;
    }
}
