/*
 * Settings of connection creation, read from the MID configuration into each context.
 */
package com.draritra.sw.kb.lang.closure;

public class CreateConnectionClosure {
    /** Whether DNS names of created connections are lower-cased. */
    public static final String CONVERT_DNS_NAME_TO_LOWER_CASE = "mid.sa.convert_dns_name_to_lower_case";
    /** Whether URLs of created connections are rewritten to their normal form. */
    public static final String REWRITE_URL = "mid.sa.rewrite_url";
}
