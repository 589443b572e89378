/*
 * Supplies the credentials provider of this process and tells registered listeners when the
 * credentials are reloaded.
 */
package com.draritra.commons.credentials;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public interface ICredentialsConfigProvider {
    ICredentialsProvider getCredentialsProvider();

    boolean isSNMPAutoPublicEnabled();

    void registerListener(CredentialsProviderFactory.ICredentialEventListener listener);
}
