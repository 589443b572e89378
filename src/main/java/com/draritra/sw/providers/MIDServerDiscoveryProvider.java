/*
 * A discovery provider that authenticates with MID credentials against one host.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.context.DiscoveryProvider;

import java.util.List;

public interface MIDServerDiscoveryProvider extends DiscoveryProvider {
    void setHost(String host);

    void setCredentials(List<Credential> credentials);

    void setCredAffinity(String credId);

    void setPortAffinity(String portAffinity);

    Credential getSuccessCred();

    void changeUser(Credential credential);

    void unchangeUser();
}
