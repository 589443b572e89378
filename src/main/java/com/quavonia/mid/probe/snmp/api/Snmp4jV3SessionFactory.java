/*
 * Session factory that only tries SNMPv3 credentials.
 */
package com.quavonia.mid.probe.snmp.api;

import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public class Snmp4jV3SessionFactory extends Snmp4jSessionFactory {
    private static final CredentialType[] TYPES = { CredentialType.SNMPV3 };

    public Snmp4jV3SessionFactory(ICredentialsProvider credentialsProvider) {
        super(credentialsProvider);
    }

    @Override
    protected CredentialType[] getCredentialTypes() {
        return TYPES;
    }
}
