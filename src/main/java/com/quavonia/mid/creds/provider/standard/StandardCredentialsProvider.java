/*
 * Keeps an in-memory copy of the credentials fetched from fMIDInfo, decrypts and parses that XML
 * into StandardCredential objects, and hands filtered, ordered sets of them to a
 * CredentialsIterator. Loading happens on init() and again lazily from iterator() until a load
 * succeeds; each successful load replaces fCredentials and fCredentialsByID wholesale. Credentials
 * flagged for high security are wrapped in HighSecurityCredential at lookup time rather than at
 * load time. updateAffinity reports a working credential back through fMIDInfo, and every public
 * method is synchronized on the provider so loads and lookups never interleave.
 */
package com.quavonia.mid.creds.provider.standard;

import com.glide.collections.StringMap;
import com.glide.communications.IMIDServerInfo;
import com.glide.util.MIDServerInfoPayloadDecrypter;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.connections.ConnectionCache;
import com.quavonia.mid.creds.provider.ACredentialsProvider;
import com.quavonia.mid.security.MIDValidityChecker;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.serialization.MIDServerSerializer;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.CredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ExecutionContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A credentials provider which retrieves credentials from the instance
 * through the MID server info service and filters them by {@link CredentialType}.
 */
public class StandardCredentialsProvider extends ACredentialsProvider {
    private static final String CREDENTIAL = "credential";
    private static final Logger fLogger = LoggerFactory.getLogger(StandardCredentialsProvider.class);

    /**
     * Holds every loaded credential in payload order, including duplicates of an ID; lookups by
     * alias and iteration read this list.
     */
    private List<StandardCredential> fCredentials = new ArrayList<StandardCredential>();
    /**
     * Indexes the same objects by ID; a later credential with a repeated ID replaces the earlier
     * one here but not in fCredentials.
     */
    private Map<String, StandardCredential> fCredentialsByID = new HashMap<String, StandardCredential>();
    // true once credentials were received from the instance
    private boolean fLoaded;
    /**
     * When true, any downloaded SNMP community whose password is "public" is dropped and replaced
     * by StandardCredential.getPublicSNMP(), and that credential is never written back as an
     * affinity.
     */
    private boolean fAutoPublic = true;
    private IMIDServerInfo fMIDInfo = new MIDServerInfoRemote();
    /**
     * Decides whether new credentials get MIDServerSerializer format/unformat functions; it is
     * fixed at construction.
     */
    private boolean fSerialized;

    public StandardCredentialsProvider() {
        this(true);
    }

    public StandardCredentialsProvider(boolean serialized) {
        this.fSerialized = serialized;
    }

    @Override
    public synchronized Credential getCredentialByID(String id) {
        // Reads only what is already loaded; unlike iterator(), this does not trigger a load, so
        // it returns null before the first successful load.
        StandardCredential credential = fCredentialsByID.get(id);
        if (credential == null) {
            return null;
        }

        // The stored object is left as is; a fresh wrapper with no IP address is returned on every
        // call.
        if (credential.isUseHighSecurity()) {
            credential = getHighSecurityCredential(credential);
        }

        return credential;
    }

    @Override
    public synchronized Credential getCredentialByAliasId(String aliasId) {

        // Sorts by ascending order with null orders last, so orders 5, null, 2 are tried as 2, 5,
        // null and the lowest-ordered credential with a matching alias_sys_id wins.
        Comparator<StandardCredential> byOrder = Comparator.comparing(Credential::getOrder,
                Comparator.nullsLast(Comparator.naturalOrder()));
        Optional<StandardCredential> credential = fCredentials.stream().sorted(byOrder)
                .filter(cred -> cred.getAttribute("alias_sys_id") != null
                        && cred.getAttribute("alias_sys_id").equals(aliasId))
                .findFirst();
        if (credential.isPresent() && credential.get().isUseHighSecurity()) {
            return getHighSecurityCredential(credential.get());
        }

        return credential.orElse(null);

    }

    /**
     * Builds the wrapper with a null IP address, which is what the ID and alias lookups use since
     * they have no affinity to resolve.
     */
    private StandardCredential getHighSecurityCredential(StandardCredential credential) {
        if (fSerialized) {
            MIDServerSerializer serializer = new MIDServerSerializer();
            credential = new HighSecurityCredential(credential, null, serializer::format, serializer::unformat);
        } else {
            credential = new HighSecurityCredential(credential, null);
        }

        fLogger.debug("Using a high-security credential: " + credential);
        return credential;
    }

    @Override
    public synchronized ICredentialsIterator iterator(CredentialType[] types, String affinityId, String credId,
            String credTag) {
        loadIfNecessary();
        List<StandardCredential> answer = new ArrayList<StandardCredential>();
        String ipAddress = null;
        // The property is reread on every call, so changing it takes effect without reloading
        // credentials.
        boolean multiMidEnabled = Boolean.parseBoolean(Config.get().getProperty("mid.enable_multidomain_mid"));
        String contextDomain = ExecutionContext.getCurrentSysDomain();

        // filter by domain only when multi-domain is enabled and a domain is set
        boolean applyDomainFilter = multiMidEnabled && StringUtil.notNil(contextDomain);

        for (StandardCredential credential : fCredentials) {

            // if multiMidEnabled check that sys domain matches current domain, or is `global`
            if (applyDomainFilter) {
                String credDomain = credential.getAttribute("sys_domain");
                // A credential with no sys_domain fails this check, so when the filter is active
                // only exact-domain and "global" credentials survive; for domain "d1", credentials
                // in "d1" and "global" pass and "d2" is skipped.
                if (!contextDomain.equals(credDomain) && !"global".equals(credDomain)) {
                    continue;
                }
            }
            
            if (!credential.isOneOf(types) || !credential.hasTag(credTag)) {
                continue;
            }

            if (credential.isUseHighSecurity()) {
                // resolve the affinity's IP address for high-security credentials
                if (ipAddress == null) {
                    // Resolved at most once per call while it stays null, and only if some
                    // high-security credential survives the filters; the same address goes into
                    // every wrapper built in this call.
                    ipAddress = IPAddressV4.getString(affinityId);
                    if (StringUtil.nil(ipAddress)) {
                        fLogger.warn("Affinity ID '" + affinityId + "' got converted via IPAddressV4 to '" + ipAddress
                                + "'");
                    }
                }

                if (fSerialized) {
                    MIDServerSerializer serializer = new MIDServerSerializer();
                    credential = new HighSecurityCredential(credential, ipAddress, serializer::format,
                            serializer::unformat);
                } else {
                    credential = new HighSecurityCredential(credential, ipAddress);
                }
                fLogger.debug("Using a high-security credential: " + credential);
            }
            // Each match is moved to the front as it is seen, so for loaded A, B, C with credId C
            // the result is C, A, B.
            if (credId != null && credential.getID().equals(credId)) {
                // make sure the provided credId is the first to try
                answer.add(0, credential);
            } else {
                answer.add(credential);
            }
        }
        return new CredentialsIterator(this, answer, affinityId, credId, credTag);
    }

    public synchronized void updateAffinity(String affinityId, Credential cred, String probe, String tag,
            String credId) {
        String payload = null;
        String type = cred.getClassification();
        // This ID is the local configuration value sent with the affinity so the remote side knows
        // which agent wrote it.
        String agentID = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
        String sCredId = cred.getID();
        // this prevents writing the default credential every time
        if (StringUtil.notNil(credId) && credId.equals(sCredId)) {
            return;
        }
        // Don't update affinity with the public SNMP community credential.
        if (fAutoPublic && cred.getType() == CredentialType.SNMP_COMMUNITY && "public".equals(cred.getPassword())) {
            return;
        }

        // The remote call returns an XML document whose midInfo element, when present and
        // non-empty, carries a message that is logged as a warning.
        Document resultDoc = fMIDInfo.postMIDServerAffinities(type, affinityId, agentID, sCredId, probe, tag);
        if (resultDoc != null) {
            payload = parseXMLPayload(resultDoc);
        }
        if (StringUtil.notNil(payload)) {
            // anything but a null or empty payload is reported
            fLogger.warn(payload);
        }
    }

    private String parseXMLPayload(Document result) {
        XMLDocument document = new XMLDocument(result);
        if (document.getDocument() == null) {
            fLogger.warn("Problem reading payload");
            return null; // we faced errors at building Document from payload
        }
        // Returns the text of the midInfo element, which the caller treats as a message only when
        // it is non-empty.
        return XMLUtil.getElementValueByTagName(document.getDocument(), "midInfo");
    }

    synchronized protected void load() {
        String agentSysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
        // Without a valid check nothing is fetched and fLoaded keeps its value, so iterator() will
        // try again on its next call.
        if (!MIDValidityChecker.get().checkIsValid(agentSysId)) {
            fLogger.info("MID server is not yet validated. Skipped loading credentials...");
            return;
        }
        fLogger.debug("Flushing session cache due to credential load.");
        // Cached connections are dropped before fetching because they may have been opened with
        // credentials that this load replaces.
        ConnectionCache.instance().invalidate();
        if (StringUtil.nil(agentSysId)) {
            fLogger.error("Failed to retrive MID server sys_id from the MID server configuration parameter.");
            return;
        }

        boolean gotCreds = false;
        Document payload = fMIDInfo.getMIDServerCredentials(agentSysId);
        if (payload == null) {
            fLogger.error("Failed to retrieve credentials and affinities.");
        } else {
            gotCreds = loadCredentials(payload);
        }

        // A failed fetch or decrypt sets this to false, which makes the next iterator() call
        // reload.
        fLoaded = gotCreds;
    }

    private synchronized void loadIfNecessary() {
        if (!fLoaded) {
            load();
        }
    }

    @Override
    public void init() {
        // Loads eagerly at startup; failures are logged and left for loadIfNecessary to retry.
        load();
    }

    private boolean loadCredentials(Document payload) {
        try {
            // Decryption happens before the existing lists are replaced, so a decrypt failure
            // leaves the previous credentials in use.
            payload = MIDServerInfoPayloadDecrypter.decryptPayload(payload);
        } catch (Exception e) {
            fLogger.error("An error occurred while decrypting credentials from instance", e);
            return false;
        }

        // New collections are built rather than cleared, so from here on the old credentials are
        // gone even if nothing parses.
        fCredentials = new ArrayList<StandardCredential>();
        fCredentialsByID = new HashMap<String, StandardCredential>();

        List<StringMap> credsList = parseXMLToList(payload);

        for (StringMap credMap : credsList) {
            StandardCredential cred;
            if (fSerialized) {
                MIDServerSerializer serializer = new MIDServerSerializer();
                cred = new StandardCredential(credMap, serializer::format, serializer::unformat);
            } else {
                cred = new StandardCredential(credMap);
            }
            
            // A credential whose type did not resolve is skipped rather than added, because type
            // filtering in iterator() relies on it.
            if (cred.getType() == null) {
                fLogger.error("Unknown credential type downloaded; MID server may not have access to credentials table");
                continue;
            } 
            // Skip a downloaded public SNMP community; the built-in public credential is added below
            if(fAutoPublic && cred.getType() == CredentialType.SNMP_COMMUNITY && "public".equals(cred.getPassword())){
                continue;
            }
            
            add(cred);
        }
        if(fAutoPublic) {
            // Added after the downloaded credentials, so the built-in public credential comes last
            // in fCredentials for the same order.
            add(StandardCredential.getPublicSNMP());
            fLogger.info("Public SNMP Credentials loaded");
        }
        
        // Counts parsed entries, including any skipped above; with none parsed the lists hold only
        // the public credential (when enabled), yet false is returned so loading is retried.
        if (credsList.size() == 0) {
            fLogger.warn("No credentials from instance were loaded. MID server may not have access to credentials table");
            return false;
        }
        
        fLogger.info("Credentials from instance loaded");
        return true;
    }

    // Collects the non-empty child element values of each credential node into a StringMap.
    private List<StringMap> parseXMLToList(Document payload) {
        List<StringMap> creds = new ArrayList<StringMap>();
        XMLDocument document = new XMLDocument(payload);
        if (document.getDocument() == null) {
            fLogger.warn("Problem reading credentials: " + payload);
            return creds;
        }

        // The "//" path matches credential elements at any depth, not just direct children of the
        // root.
        NodeList nl = XMLUtil.selectNodes(document.getDocument(), "//" + CREDENTIAL);
        for (int i = 0; i < nl.getLength(); i++) {
            StringMap cred = new StringMap();
            Node node = nl.item(i);
            if (node.hasChildNodes()) {
                NodeList nls = node.getChildNodes();
                for (int j = 0; j < nls.getLength(); j++) {
                    Node child = nls.item(j);
                    String name = child.getNodeName();
                    String value = XMLUtil.getText((Element) child);
                    // Blank values are left out, so a child with empty text never appears as a key
                    // in the map.
                    if (!StringUtil.nil(value)) {
                        cred.put(name, value);
                    }
                }
                // A credential node whose children are all blank yields no entry at all.
                if (!cred.isEmpty()) {
                    creds.add(cred);
                }
            }
        }
        return creds;
    }

    @Override
    public void setAutoPublic(boolean autoPublic) {
        // Only affects later loads and affinity updates; credentials already loaded are left as
        // they are.
        this.fAutoPublic = autoPublic;
    }

    /**
     * Appends to the list and overwrites any map entry with the same ID; callers must hold the
     * provider lock since neither collection is synchronized.
     */
    protected void add(StandardCredential c) {
        fCredentials.add(c);
        fCredentialsByID.put(c.getID(), c);
    }
    
    

}
