/*
 * Kinds of credentials carried by a CredentialsDTO.
 */
package com.draritra.sw.dto;

public enum CredentialsType {
    APPLICATIVE
}
