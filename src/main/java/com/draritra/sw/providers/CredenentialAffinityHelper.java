/*
 * Records through the credentials provider which credential worked for each provider of a
 * context, so the credential affinity table lets later runs try that credential first.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.context.DiscoveryProvider;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.log.DiscoLog;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.quavonia.mid.creds.provider.standard.StandardCredentialsProvider;

public class CredenentialAffinityHelper {

    private static final DiscoLog log = DiscoLog.getLogger(CredenentialAffinityHelper.class);

    public static void updateCredentialAffinityTable(ExecutionContext ctx) {
        if (ctx == null || ctx.getManagementIP() == null)
            return;
        ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
        if (!(provider instanceof StandardCredentialsProvider))
            return;
        for (ProviderType type : ProviderType.values()) {
            DiscoveryProvider p = ctx.getDiscoveryProvider(type);
            if (!(p instanceof MIDServerDiscoveryProvider))
                continue;
            Credential cred = ((MIDServerDiscoveryProvider) p).getSuccessCred();
            if (cred == null || cred.getID() == null)
                continue;
            try {
                ((StandardCredentialsProvider) provider).updateAffinity(ctx.getManagementIP(), cred, "HorizontalDiscoveryProbe", null,
                        p instanceof DiscoveryProviderImpl ? ((DiscoveryProviderImpl) p).getCredAffinity() : null);
            } catch (Exception e) {
                log.debug("Failed to update credential affinity for " + ctx.getManagementIP() + ": " + e.getMessage());
            }
        }
    }
}
