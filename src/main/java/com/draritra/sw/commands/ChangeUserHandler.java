/*
 * Switches discovery to credentials tagged with the CI type that the credentials closure supplies,
 * then switches back. On Unix it either changes the user inside the current SSH session or, for a
 * different host or certain key credentials, opens fresh OS provider sessions. On Windows it
 * always opens fresh sessions. Fresh sessions replace the OS providers in the context, and the
 * replaced ones are stashed there. unchangeUser later restores the stashed providers, carries
 * permission problems over to them, and terminates the temporary sessions, so every handle call
 * should be paired with unchangeUser.
 */
package com.draritra.sw.commands;

import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.sw.context.DiscoveryProvider;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.support.net.IPUtils;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.AuthenticationFailureException;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.kb.lang.CredentialsInjector;
import com.draritra.sw.kb.lang.closure.CredentialsClosure;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.lang.closure.UnchangeUserClosure;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.DiscoveryProviderFactory;
import com.draritra.sw.providers.MIDServerDiscoveryProvider;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.wmi.WMIProviderImpl;
import com.draritra.sw.util.DNSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ChangeUserHandler {

	private static DiscoLog fLogger = DiscoLog.getLogger(ChangeUserHandler.class);

    /**
     * Tries SSH password and private-key credentials in turn. The first successful change returns,
     * and an authentication failure moves on to the next credential. It reports SUCCESS even when
     * every credential fails or none match.
     */
    public OperationStatus handleUnix(ExecutionContext ctx, CredentialsClosure credentialsClosure) {
        CredentialsInjector injector = new CredentialsInjector(null, ctx, credentialsClosure, ProviderType.SSH);
        String ciType = injector.citId();
        String host = injector.host();

        DiscoveryProvider ssh = ctx.getDiscoveryProvider(ProviderType.SSH);
        // Without an SSH session there is nothing to change.
        if (ssh == null)
            return new OperationStatus(OperationStatusType.SUCCESS);

		for (Credential cred : getCredentialByType(ciType, new CredentialType[]{CredentialType.SSH_PASSWORD, CredentialType.SSH_PRIVATE_KEY })) {
			// The host check runs inside the loop, so with no matching credentials nothing
			// happens. With at least one, a different host always gets new sessions on the first
			// pass.
			if ( ! sameHost(host, ctx.getManagementIP()) ) {
				//
				// Creates a new SSH session to the new host, NOT CHANGE_USER
				//
				return createNewProvider(ctx, host, ciType);
			}

            // A key credential with no password skips the in-session change unless the session's
            // current successful credential is this same one or belongs to root.
            if (StringUtil.nil(cred.getPassword()) && CredentialType.SSH_PRIVATE_KEY.equals(cred.getType())) {
                Credential successCred = ((MIDServerDiscoveryProvider) ssh).getSuccessCred();

                // Example: the session logged in as "admin" with a password and this key is for
                // "deploy", so a new session to the management IP is opened. If the session had
                // logged in as root, the in-session change is attempted instead.
                if ( successCred == null || (  !successCred.equals(cred) && !"root".equals(successCred.getUsername()))  ) {
                    //
                    // Creates a new SSH session to the same host, NOT CHANGE_USER
                    //
                    fLogger.debug("Changing user to a user with SSH key. (" + cred.getUsername() + ") Creating new SSH session.");
                    return createNewProvider(ctx, ctx.getManagementIP(), ciType);
                }

            }

			try {
	            ((MIDServerDiscoveryProvider) ssh).changeUser(cred);
	            return new OperationStatus(OperationStatusType.SUCCESS);
			} catch (AuthenticationFailureException e) {
			    continue;
			}
		}

        return new OperationStatus(OperationStatusType.SUCCESS);
    }

    /**
     * The provider map is copied before any provider is replaced. This lets the loop iterate
     * safely while the context is updated, and leaves the copy holding the original providers as
     * the stash. Only OS provider types are replaced; the rest stay shared. A second call before
     * unchangeUser overwrites the stash with a copy that already holds the first call's providers.
     */
    public OperationStatus createNewProvider(ExecutionContext ctx, String host, String ciType) {
        // Creates new OS provider sessions, NOT CHANGE_USER
        Map<ProviderType, DiscoveryProvider> providersStash = new HashMap<ProviderType, DiscoveryProvider>(ctx.getProviders());

        for (Map.Entry<ProviderType, DiscoveryProvider> entry : providersStash.entrySet()) {
            ProviderType type = entry.getKey();
            if (type.isOsProvider()) {
                List<Credential> credentials = getCredentialByType(ciType, DiscoveryProviderFactory.getCredTypesPerProviderType(type));
                DiscoveryProviderFactory providerFactory = new DiscoveryProviderFactory();
                MIDServerDiscoveryProvider provider = providerFactory.create(type, null, host, null);
                provider.setCredentials(credentials);
                provider.setHost(host);
                ctx.addDiscoveryProvider(type, provider);
            }
        }

        ctx.setStashedProviders(providersStash);
        return new OperationStatus(OperationStatusType.SUCCESS);
    }

    private boolean sameHost(String host1, String host2) {
        // If either host is empty, the hosts count as the same, so the current session is kept.
        if (StringUtil.nil(host1) || StringUtil.nil(host2))
            return true;
		List<String> ipList1 = DNSUtils.resolveHostName(host1);
		List<String> ipList2 = DNSUtils.resolveHostName(host2);
		// Both names must resolve to exactly one address, and those addresses must compare equal.
		// A name that resolves to two addresses always counts as a different host.
		return ipList1.size() == 1 && ipList2.size() == 1 && IPUtils.compare(ipList1.get(0), ipList2.get(0));
    }

    public OperationStatus handleWindows(ExecutionContext ctx, CredentialsClosure credentialsClosure) {
        CredentialsInjector injector = new CredentialsInjector(null, ctx, credentialsClosure, ProviderType.WMI);
        String ciType = injector.citId();
        String host = injector.host();
        DiscoveryProvider wmi = ctx.getDiscoveryProvider(ProviderType.WMI);
        // Nothing changes when there is no WMI session or no Windows credential is tagged for this
        // CI type.
        if (wmi == null)
            return new OperationStatus(OperationStatusType.SUCCESS);
        if (getCredentialByType(ciType, new CredentialType[] { CredentialType.WINDOWS }).isEmpty())
            return new OperationStatus(OperationStatusType.SUCCESS);

        // Creates a new WMI session, NOT CHANGE_USER
        DiscoveryProvider prevWmi = ctx.getDiscoveryProvider(ProviderType.WMI);
        OperationStatus status = createNewProvider(ctx, host, ciType);

        DiscoveryProvider changedWmi = ctx.getDiscoveryProvider(ProviderType.WMI);

        //TODO: why copy?
        if (prevWmi != null) {
            ((WMIProvider)prevWmi).copyHostAndPortParameters(((WMIProvider)changedWmi));
        }

        DiscoveryCommandDomainManager commandManager = ctx.getCommandManager();
        try {
            // A test query checks the new session. On failure the previous providers are restored,
            // but the status returned is still the one from createNewProvider.
            commandManager.wmiQuery(null, "Select Name from Win32_ComputerSystem", ctx);
        } catch (CategorizedException e) {
            fLogger.debugex("Failed to complete change user on host " + ctx.getHostName() + ". " + e.getMessage() + ". Unchanging user");
            new UnchangeUserClosure().function(ctx);
        }

        Credential successCredChangedWmi = ((MIDServerDiscoveryProvider)changedWmi).getSuccessCred();
        if (successCredChangedWmi != null) {
            String domain = "";
            domain = WMIProviderImpl.getWindowsDomain(successCredChangedWmi.getUsername());
            String user = WMIProviderImpl.getWindowsUser(successCredChangedWmi.getUsername());
            fLogger.debugex("Changed user on host " + ctx.getHostName() + " to " + domain + "\\"
                    + user);
        }
        return status;
    }

    /**
     * Collects every credential of the given types. When a CI type is given, only credentials
     * whose tag equals it are kept; an empty CI type keeps them all.
     */
    private List<Credential> getCredentialByType(String ciType, CredentialType[] types) {
        List<Credential> credList = new ArrayList<Credential>();
        ICredentialsProvider credProvider = CredentialsProviderFactory.getCredentialsProvider();

        String credId = null;
        ICredentialsIterator iterator = credProvider.iterator(types, null, credId, null);
        while (iterator.hasNext()) {
            Credential cred = iterator.next();
            if (!StringUtil.nil(ciType) && !ciType.equals(cred.getTag()))
                continue;
            credList.add(cred);
        }
        return credList;
    }

    public OperationStatus unchangeUser(ExecutionContext ctx) {
        Map<ProviderType, DiscoveryProvider> stashedProviders = ctx.getStashedProviders();
        String family = ctx.getOsFamily();
        // On UNIX, an empty stash means the user was changed inside the existing SSH session, so
        // that change is undone directly.
        if (family.equals("UNIX") && (stashedProviders == null || stashedProviders.isEmpty())) { // If no stashed providers - a new session was not created
            DiscoveryProvider ssh = ctx.getDiscoveryProvider(ProviderType.SSH);
            if (ssh != null)
                ((MIDServerDiscoveryProvider) ssh).unchangeUser();
        }
        if (stashedProviders == null) {
        	fLogger.debug("In unchange user. No stashed providers.");
            return new OperationStatus(OperationStatusType.SUCCESS);
        }

        fLogger.debug("In unchange user, stashed providers count: " + stashedProviders.size());

        for (Map.Entry<ProviderType, DiscoveryProvider> entry : stashedProviders.entrySet()) {
            ProviderType type = entry.getKey();
            if (type.isOsProvider()) {
            	// put returns the temporary provider it displaces. Its permission problems are
            	// copied onto the restored provider before the temporary one is terminated, so
            	// findings made under the other user are kept.
            	DiscoveryProvider otherUserProvider = (DiscoveryProvider) ctx.getProviders().put(type, entry.getValue());
            	DiscoveryProvider stashedProvider = entry.getValue();
            	//Copy discovered permission problems to the restored provider
            	if (stashedProvider != null && otherUserProvider != null) {
            		LinkedHashSet<String> permissionProblems = otherUserProvider.getPermissionProblems();
            		if (permissionProblems != null && !permissionProblems.isEmpty()) {
            			for (String permissionProblem : permissionProblems) {
            				stashedProvider.addPermissionProblem(permissionProblem);
            			}
            		}
            	}
                if (otherUserProvider != null) {
                    otherUserProvider.terminate();
                }
            }
        }
        // Clearing the stash means the next call finds no sessions left to restore.
        ctx.setStashedProviders(null);

        return new OperationStatus(OperationStatusType.SUCCESS);

    }

}
