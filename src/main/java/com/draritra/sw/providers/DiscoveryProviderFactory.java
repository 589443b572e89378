/*
 * Creates discovery providers by ProviderType, loads each one with credentials matched to its
 * target IP, and wraps it in CachedProviderProxy when cache or test-framework properties are on.
 * createProvider picks the implementation, and for SSH, WMI and SNMP it asks
 * getCredTypesPerProviderType which credential types apply. populateCredentials then applies
 * credential affinity and fills the credential list from the credentials provider.
 * getApplicativeCredentials separately groups credentials by CI types known to the pattern
 * library.
 */
package com.draritra.sw.providers;

import com.glide.util.IConstants;
import com.glide.util.StringUtil;
import com.google.common.collect.Sets;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.sw.context.ExecutionContextImpl;
import com.draritra.sw.dto.CredentialsDTO;
import com.draritra.sw.dto.CredentialsType;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.kb.MidPatternLibrary;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.providers.wmi.WMIProviderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The factory which creates discovery providers.
 */
public class DiscoveryProviderFactory implements IConstants {

    /**
     * Unlike the overload without a context, this one can return a proxy; the cast is valid
     * because the proxy implements MIDServerDiscoveryProvider among its interfaces.
     */
    public MIDServerDiscoveryProvider create(ExecutionContextImpl context,
                                             ProviderType providerType, Map<String, String> credAffinity, String ipAddress, String portAffinity) {
        MIDServerDiscoveryProvider provider = createProvider(providerType, credAffinity, ipAddress, portAffinity);

        /*
         * If we weren't explicitly told to use cache or
         * test framework - don't bother - return the
         * provider in a non-proxied mode.
         */
        if (!Config.
                get().getBooleanProperty("mid.sa.provider.use_cache") &&
                !Config.get().getBooleanProperty("mid.sa.provider.use_test_framework")) {
            return provider;
        }

        return (MIDServerDiscoveryProvider) CachedProviderProxy.newInstance(context, provider);
    }

    /**
     * Never proxies, so results from providers made here are never cached.
     */
    public MIDServerDiscoveryProvider create(
                                             ProviderType providerType,
                                             Map<String, String> credAffinity,
                                             String ipAddress,
                                             String portAffinity) {
        return createProvider(providerType, credAffinity, ipAddress, portAffinity);
    }

    /**
     * Returns null for a type not handled below; PORTSCANNER gets neither credentials nor port
     * affinity.
     */
    protected MIDServerDiscoveryProvider createProvider(ProviderType providerType, Map<String, String> credAffinity, String ipAddress, String portAffinity) {
        MIDServerDiscoveryProvider provider = null;

        if(ProviderType.SSH.equals(providerType)) {
            provider = new SSHProviderTerminal();
            populateCredentials(provider, getCredTypesPerProviderType(ProviderType.SSH), credAffinity, ipAddress);
            provider.setPortAffinity(portAffinity);
        } if (ProviderType.PORTSCANNER.equals(providerType)) {
            provider = new PortScannerProvider();
        } if(ProviderType.WMI.equals(providerType)) {
            provider = new WMIProviderImpl();
            populateCredentials(provider, getCredTypesPerProviderType(ProviderType.WMI), credAffinity, ipAddress);
        } if (ProviderType.SNMP.equals(providerType)) {
            provider = new SNMPProviderImpl();
            populateCredentials(provider, getCredTypesPerProviderType(ProviderType.SNMP), credAffinity, ipAddress);
        }

        return provider;
    }



    /**
     * For SSH with both affinity entries present, the SSH_PRIVATE_KEY id overwrites the
     * SSH_PASSWORD one because credId keeps the last non-blank match; with only SSH_PASSWORD set,
     * that id is kept through the loop and the last setCredAffinity call stores it.
     */
    private void populateCredentials(MIDServerDiscoveryProvider provider, CredentialType[] types, Map<String, String> credAffinity, String ipAddress){

        List<Credential> credList = new ArrayList<>();

        ICredentialsProvider credProvider = getCredentialsProvider();
        String credId = null;

        if (credAffinity != null) {
            for ( int i = 0; i < types.length; i++) {
                if(StringUtil.notNil(credAffinity.get(types[i].getDbString())))
                    credId = credAffinity.get(types[i].getDbString());

                provider.setCredAffinity(credId);
            }
        }
        // With no credentials provider, a blank IP or the "No Source" marker, the provider still
        // receives an empty list instead of null.
        if (credProvider != null && StringUtil.notNil(ipAddress)  && !ipAddress.equalsIgnoreCase("No Source")) {
            ICredentialsIterator iterator = credProvider.iterator(types, ipAddress, credId, null);
            while (iterator.hasNext()){
                credList.add(iterator.next());
            }
        }

        provider.setCredentials(credList);

    }

    /**
     * Keeps only credentials whose type db string is a CI type known to the pattern library,
     * grouped into one list per CI type and marked APPLICATIVE; an absent credentials provider
     * yields an empty map.
     */
    public Map<String, List<CredentialsDTO>> getApplicativeCredentials(String ipAddress) {
        Map<String, List<CredentialsDTO>> credMap = new HashMap<>();
        ICredentialsProvider credProvider = getCredentialsProvider();

        if (credProvider != null) {
            ICredentialsIterator iterator = credProvider.iterator(null, ipAddress, null, null);
            Set<String> ciTypes = getCiTypes();

            while (iterator.hasNext()){
                Credential midCred = iterator.next();
                String ciType = midCred.getType().getDbString();
                if(!StringUtil.nil(ciType) && ciTypes.contains(ciType)){
                    CredentialsDTO cred = new CredentialsDTO();
                    cred.setCiTypeId(ciType);
                    cred.setUserName(midCred.getUsername());
                    cred.setPassword(midCred.getPassword());
                    cred.setType(CredentialsType.APPLICATIVE);

                    List<CredentialsDTO> credList = credMap.get(ciType);
                    if(credList == null) {
                        credList = new ArrayList<>();
                        credMap.put(ciType, credList);
                    }
                    credList.add(cred);
                }
            }
        }
        return credMap;
    }

    /**
     * SSH accepts password or private-key credentials, WMI Windows ones and SNMP v3 or community
     * ones; any other type gets an empty array.
     */
    public static CredentialType[] getCredTypesPerProviderType(ProviderType type) {
        if (ProviderType.SSH.equals(type)) {
            return new CredentialType[] {CredentialType.SSH_PASSWORD , CredentialType.SSH_PRIVATE_KEY};
        } else if(ProviderType.WMI.equals(type)) {
            return new CredentialType[] {CredentialType.WINDOWS};
        } else if (ProviderType.SNMP.equals(type)) {
            return new CredentialType[] {CredentialType.SNMPV3 , CredentialType.SNMP_COMMUNITY};
        }
        return new CredentialType[] {};
    }

    /**
     * Falls back to an empty set when the pattern library has no CI types map, so no credentials
     * match in getApplicativeCredentials.
     */
    protected Set<String> getCiTypes() {
        Set<String> ciTypes = Sets.newHashSet();
        PatternLibrary ptl = MidPatternLibrary.get().getPatternLibrary();
        if (ptl.getCITypes() != null)
            ciTypes = ptl.getCITypes().keySet();
        return ciTypes;
    }

    /**
     * Kept as a protected method so subclasses can supply a different credentials provider.
     */
    protected ICredentialsProvider getCredentialsProvider() {
        return CredentialsProviderFactory.getCredentialsProvider();
    }




}
