/*
 * An applicative credential handed to patterns.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class CredentialsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ciTypeId;
    private String userName;
    private String password;
    private CredentialsType type;

    public String getCiTypeId() { return ciTypeId; }
    public void setCiTypeId(String ciTypeId) { this.ciTypeId = ciTypeId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public CredentialsType getType() { return type; }
    public void setType(CredentialsType type) { this.type = type; }
}
