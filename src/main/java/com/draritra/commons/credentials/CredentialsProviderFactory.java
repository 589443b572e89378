/*
 * The one place code asks for the credentials provider. The provider comes from the config
 * provider set at start-up, unless one was installed directly with setCredentialsProvider (which
 * then wins). Reload listeners registered before a config provider is set are handed to it when it
 * is set.
 */
package com.draritra.commons.credentials;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.util.ArrayList;
import java.util.List;

public final class CredentialsProviderFactory {

    /** Told after the credentials have been reloaded. */
    public interface ICredentialEventListener {
        void onReload();
    }

    private static ICredentialsConfigProvider sConfigProvider;
    private static ICredentialsProvider sProvider;
    private static final List<ICredentialEventListener> sPendingListeners = new ArrayList<ICredentialEventListener>();

    private CredentialsProviderFactory() {
    }

    public static synchronized void setCredentialsConfigProvider(ICredentialsConfigProvider configProvider) {
        sConfigProvider = configProvider;
        if (configProvider != null) {
            for (ICredentialEventListener listener : sPendingListeners) {
                configProvider.registerListener(listener);
            }
            sPendingListeners.clear();
        }
    }

    public static synchronized void setCredentialsProvider(ICredentialsProvider provider) {
        sProvider = provider;
    }

    /** The provider in use, or null when none has been set up. */
    public static synchronized ICredentialsProvider getCredentialsProvider() {
        if (sProvider != null) {
            return sProvider;
        }
        return sConfigProvider == null ? null : sConfigProvider.getCredentialsProvider();
    }

    public static synchronized void registerListener(ICredentialEventListener listener) {
        if (sConfigProvider != null) {
            sConfigProvider.registerListener(listener);
        } else {
            sPendingListeners.add(listener);
        }
    }
}
