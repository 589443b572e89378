/*
 * A user name and password to log in to a CIM server with.
 */
package com.draritra.cimiql.connection;

public interface ICimCredential {
    String getUsername();

    String getPassword();
}
