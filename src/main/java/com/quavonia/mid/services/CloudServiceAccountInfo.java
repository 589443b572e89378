/*
 * Keeps a process-wide snapshot of the instance's cloud service accounts in four maps keyed by
 * account ID, filled from an XML payload fetched for this MID's sys_id. get builds the single
 * object lazily, and its constructor loads at once; restart replaces it with a fresh load, and
 * kill drops it. Each getter returns empty for a blank ID, reloads while the last load has not
 * succeeded, then reads under the read lock. A reload clears all four maps and refills them under
 * the write lock, so readers never see a half-built snapshot.
 */
package com.quavonia.mid.services;

import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLElementIterator;
import com.glide.util.XMLUtil;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.security.MIDValidityChecker;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Caches the instance's cloud service account information, such as the
 * account ID to credential ID mapping. Loads information on construction (with the ability to reload
 * on-demand).
 */
public final class CloudServiceAccountInfo {
    /**
     * Assigned only while holding the class monitor, in kill, restart and get.
     */
    private static CloudServiceAccountInfo       INSTANCE;
    private final static Logger                  fLogger = LoggerFactory.getLogger(CloudServiceAccountInfo.class);
    private MIDServerInfoRemote                  fMIDInfo;
    /**
     * False until a load succeeds. While it stays false, every getter call runs the full load
     * again, so an unvalidated or unreachable MID retries on each lookup.
     */
    private boolean                              fLoaded;
    /**
     * Readers share the read lock. reloadDataFromInstance takes the write lock, so readers see the
     * clear and the refill as a single step.
     */
    private ReadWriteLock mutex = new ReentrantReadWriteLock();

    /**
     * Mapping between a cloud service's account ID [key] and the account's associated credential sys_id [value].
     */
    private final Map<String, String>  fAccountIdToCredentialSysId = new HashMap<>();

    /**
     * Mapping between a cloud service's account ID [key] and whether the account is a master account [value].
     */
    private final Map<String, Boolean>  fAccountIdToIsMasterAccount = new HashMap<>();

    /**
     * Mapping between a cloud service's account ID [key] and its parent account's ID [value].
     */
    private final Map<String, String>  fAccountIdToParentAccountId = new HashMap<>();

    /**
     * Mapping between a cloud service's account ID [key] and its data center type [value].
     */
    private final Map<String, String>  fAccountIdToDataCenterType = new HashMap<>();

    /**
     * Private, so objects come only from get and restart. The load runs here, so construction
     * blocks on the instance call.
     */
    private CloudServiceAccountInfo() {
        fMIDInfo = new MIDServerInfoRemote();
        fLoaded = false;
        reloadDataFromInstance();
    }

    public static void kill() {
        synchronized (CloudServiceAccountInfo.class) {
            INSTANCE = null;
        }
    }

    /**
     * Always builds and loads a new snapshot, even if one exists, and installs it for later get
     * calls.
     */
    public static CloudServiceAccountInfo restart() {
        synchronized (CloudServiceAccountInfo.class) {
            INSTANCE = new CloudServiceAccountInfo();
        }
        return INSTANCE;
    }

    public static CloudServiceAccountInfo get() {
        synchronized (CloudServiceAccountInfo.class) {
            if ( INSTANCE == null ) {
                INSTANCE = new CloudServiceAccountInfo();
            }
        }
        return INSTANCE;
    }
    /**
     * fLoaded is set to false before load, so if load throws, the finally still unlocks and the
     * next getter call retries the load.
     */
    public void reloadDataFromInstance() {
        fLogger.info("About to load/reload cloud service account information from the instance...");
        mutex.writeLock().lock();
        try {
            clear();
            fLoaded = false;
            fLoaded = load();
            if (fLoaded)
                fLogger.info("Successfully loaded/reloaded cloud service sccount information from the instance.");
            else
                fLogger.warn("Was not able to load/reload cloud service account information from the instance.");
        }
        finally {
            mutex.writeLock().unlock();
        }
    }

    /**
     * Using the sample payload in load, account B gives 321zyx. An unknown ID, or an account whose
     * element had no credential_sys_id, gives empty.
     */
    public Optional<String> getCredentialSysId(String accountId) {
        if (StringUtil.nil(accountId))
            return Optional.empty();
        // Load before taking the read lock; the reload needs the write lock
        loadIfNecessary();
        mutex.readLock().lock();
        try {
            if (!fAccountIdToCredentialSysId.containsKey(accountId))
                return Optional.empty();
            String result = fAccountIdToCredentialSysId.get(accountId);
            if (StringUtil.nil(result))
                return Optional.empty();
            return Optional.of(result);
        } finally {
            mutex.readLock().unlock();
        }
    }

    /**
     * Every account with an ID gets an entry here, defaulting to false when is_master_account is
     * absent. Empty therefore means the ID was not in the payload or nothing is loaded.
     */
    public Optional<Boolean> isMasterAccount(String accountId) {
        if (StringUtil.nil(accountId))
            return Optional.empty();
        loadIfNecessary();
        mutex.readLock().lock();
        try {
            if (!fAccountIdToIsMasterAccount.containsKey(accountId))
                return Optional.empty();
            Boolean result = fAccountIdToIsMasterAccount.get(accountId);
            if (result == null)
                return Optional.empty();
            return Optional.of(result);
        } finally {
            mutex.readLock().unlock();
        }
    }

    /**
     * Accounts without a parent_account_id attribute give empty. In the sample payload, B gives A
     * and A gives 1.
     */
    public Optional<String> getParentAccountId(String accountId) {
        if (StringUtil.nil(accountId))
            return Optional.empty();
        loadIfNecessary();
        mutex.readLock().lock();
        try {
            if (!fAccountIdToParentAccountId.containsKey(accountId))
                return Optional.empty();
            String result = fAccountIdToParentAccountId.get(accountId);
            if (StringUtil.nil(result))
                return Optional.empty();
            return Optional.of(result);
        } finally {
            mutex.readLock().unlock();
        }
    }

    /**
     * Filled from the datacenter_type attribute, which the sample payload lacks, so for such
     * accounts this returns empty.
     */
    public Optional<String> getDataCenterType(String accountId) {
        if (StringUtil.nil(accountId))
            return Optional.empty();
        loadIfNecessary();
        mutex.readLock().lock();
        try {
            if (!fAccountIdToDataCenterType.containsKey(accountId))
                return Optional.empty();
            String result = fAccountIdToDataCenterType.get(accountId);
            if (StringUtil.nil(result))
                return Optional.empty();
            return Optional.of(result);
        } finally {
            mutex.readLock().unlock();
        }
    }

    /**
     * Clear all the internal data structures.
     */
    private void clear() {
        fAccountIdToCredentialSysId.clear();
        fAccountIdToIsMasterAccount.clear();
        fAccountIdToParentAccountId.clear();
        fAccountIdToDataCenterType.clear();
    }

    /**
     * Load the cloud service account information from the instance.
     * @return true if the load was successful.
     */
    private boolean load() {
        // This MID's sys_id is needed to ask the instance for the cloud account information
        final String agentSysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
        // Every early return leaves the maps empty, since the caller has already cleared them, and
        // fLoaded false, so a later lookup tries again.
        if ( StringUtil.nil(agentSysId) ) {
            fLogger.error("Failed to retrieve this MID Server's sys_id from the MID server configuration parameter.");
            return false;
        }

        // The validity check comes before the fetch, so an unvalidated MID never requests the
        // payload until a later lookup finds it valid.
        if (!MIDValidityChecker.get().checkIsValid(agentSysId)) {
            fLogger.info("MID server is not yet validated. Skipped loading cloud service account information...");
            return false;
        }

        Document payload = fMIDInfo.getCloudServiceAccountInfo(agentSysId);
        if (payload == null) {
            fLogger.error("Failed to retrieve cloud service account information as XML payload from instance.");
            return false;
        }

        // Extract the cloud service account information from the payload
        // Here is an example of what that information looks like (from payload)
        // <cloudServiceAccounts>
        //   <cloudServiceAccount name="master_account" account_id="1" credential_sys_id="123abc" is_master_account="true" />
        //   <cloudServiceAccount name="aws_account_A" account_id="A" credential_sys_id="222xyz" is_master_account="true" parent_account_id="1"/>
        //   <cloudServiceAccount name="aws_account_B" account_id="B" credential_sys_id="321zyx" is_master_account="false" parent_account_id="A"/>
        //  </cloudServiceAccounts>

        XMLDocument document = new XMLDocument(payload);
        // The payload must contain a cloudServiceAccounts element; without one, the load counts as
        // failed.
        Element serviceAccountsElem = XMLUtil.getElementByTagName(document.getDocument(), "cloudServiceAccounts");
        if (serviceAccountsElem == null) {
            fLogger.error("Failed to parse cloud service account information from XML payload from instance.");
            return false;
        }
        // process  children of serviceAccounts element
        XMLElementIterator iterator = XMLUtil.childElementIterator(serviceAccountsElem);
        // Each child element becomes one account. A repeated account_id overwrites only the maps
        // whose attributes the later element carries. For example, if the first X element has a
        // credential and the second has none, X keeps the first credential.
        while(iterator.hasNext()) {
            Element serviceAccountElem = iterator.next();
            String name = XMLUtil.getAttribute(serviceAccountElem, "name");
            fLogger.debug("Loading cloud service account information for account named '%s'", name);
            String accountId = XMLUtil.getAttribute(serviceAccountElem, "account_id");
            if (StringUtil.nil(accountId)) {
                // Skip accounts without an account ID
                continue;
            }
            String credentialSysId = XMLUtil.getAttribute(serviceAccountElem, "credential_sys_id");
            if (StringUtil.notNil(credentialSysId)) {
                fAccountIdToCredentialSysId.put(accountId, credentialSysId);
            }
            // An absent attribute falls back to false, so every account with an ID gets a master
            // flag.
            boolean isMasterAccount = XMLUtil.getBooleanAttribute(serviceAccountElem, "is_master_account", false);
            fAccountIdToIsMasterAccount.put(accountId, isMasterAccount);
            String parentAccountId = XMLUtil.getAttribute(serviceAccountElem, "parent_account_id");
            if (StringUtil.notNil(parentAccountId)) {
                fAccountIdToParentAccountId.put(accountId, parentAccountId);
            }
            String dataCenterType = XMLUtil.getAttribute(serviceAccountElem, "datacenter_type");
            if (StringUtil.notNil(dataCenterType)) {
                fAccountIdToDataCenterType.put(accountId, dataCenterType);
            }
        }
        // Reports success even when there were no child accounts, so an empty list counts as
        // loaded and stops further reloads.
        return true;
    }

    /**
     * Loads the cloud service account information if it has not been loaded yet
     * or the last load has failed.
     */
    private void loadIfNecessary() {
        // Reads fLoaded without the lock, so concurrent first callers may each run a reload; the
        // reloads take the write lock one after another.
        if ( !fLoaded ) {
            reloadDataFromInstance();
        }
    }
}
