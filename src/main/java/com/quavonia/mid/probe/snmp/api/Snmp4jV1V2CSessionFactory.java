/*
 * Session factory that only tries community-string credentials.
 */
package com.quavonia.mid.probe.snmp.api;

import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public class Snmp4jV1V2CSessionFactory extends Snmp4jSessionFactory {
    private static final CredentialType[] TYPES = { CredentialType.SNMP_COMMUNITY };

    public Snmp4jV1V2CSessionFactory(ICredentialsProvider credentialsProvider) {
        super(credentialsProvider);
    }

    @Override
    protected CredentialType[] getCredentialTypes() {
        return TYPES;
    }
}
