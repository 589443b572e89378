/*
 * Fetches information from the primary instance for the MID server by sending keyed parameter maps
 * through an InstanceSOAPClient bound to the GetMIDInfo.do endpoint. Each query returns the parsed
 * XML Document, or null on failure. Every public query builds a map with the agent and a purpose
 * name and passes it to request. On a 401, request asks for a service restart. On throttling and
 * server errors it clears cookies and retries with a doubling wait. Each constructed object
 * registers itself in a weakly held static set, so clearAllCookies can reset the HTTP state of
 * every live client at once.
 */
package com.quavonia.mid;

import com.glide.communications.IMIDServerInfo;
import com.glide.util.InstanceSOAPClient;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.google.common.collect.Sets;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.discovery.IDiscoveryConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.w3c.dom.Document;

public class MIDServerInfoRemote implements IMIDServerInfo, IDiscoveryConstants {
    private static final String MIDSERVER_GET_INFO_URI = "GetMIDInfo.do";
    public static final String UPDATE_OR_INSERT_PRIV_AFFINITY = "UpdateOrInsertPrivAffinity";
    public static final String DELETE_PRIV_AFFINITY = "DeletePrivAffinity";
    /**
     * Tag name that getIsAgentValid reads from the response Document.
     */
    public static final String ECC_AGENT_VALID = "ecc_agent_valid";
    /**
     * Keys present in every request parameter map, the agent identifier and the purpose name;
     * request also reads the purpose back to label its log lines.
     */
    public static final String AGENT = "agent";
    public static final String PURPOSE = "purpose";

    /** Error Codes we retry again. Include:
     * 	***  "too many requests" and
     * 	***  "Rate limited"
     *  408 Request Timeout
     * 	429 Too Many Requests
     * 	500 Internal Server Error
     * 	503 Server Unavailable
     * 	504 Gateway Timeout
     * 	509 Throttled from upstream source
     * 	598 Generic Network Read Timeout Error (used by proxies)
     * 	599 Generic Network Connect Timeout Error
     */
    private static final Set<Integer> RETRYABLE_HTTP_ERRORS = Sets.newHashSet(429, 509, 500, 503, 408, 504, 598, 599);

    /**
     * Registry of every object built by either constructor. It is backed by a WeakHashMap, so
     * objects no longer referenced elsewhere drop out after garbage collection instead of being
     * kept alive here. Every access synchronizes on the set itself.
     */
    private final static Set<MIDServerInfoRemote> fAllItems = Collections.newSetFromMap(new WeakHashMap<MIDServerInfoRemote,Boolean>());
    /**
     * Defaults for the no-argument constructor: with 10 and 5, request makes up to six attempts
     * and sleeps 10, 20, 40, 80 and 160 seconds between them, 310 seconds in all.
     */
    private static final int INITIAL_RETRY_SECS = 10;
    private static final int MAX_RETRIES = 5;
    private static final Logger fLogger = LoggerFactory.getLogger(MIDServerInfoRemote.class);
    private final InstanceSOAPClient fClient;
    private final int fInitialRetrySeconds;
    private final int fMaxRetries;

    public MIDServerInfoRemote() {
        // The primary instance is looked up once here; fClient is final, so this object keeps
        // using that instance for its whole life.
        this(new InstanceSOAPClient(Instances.get().getPrimaryInstance(), MIDSERVER_GET_INFO_URI), INITIAL_RETRY_SECS, MAX_RETRIES);
    }

    /**
     * Allows a different client and retry timing, for example shorter waits. maxRetries counts
     * retries after the first attempt, so 0 means exactly one request.
     */
    public MIDServerInfoRemote(InstanceSOAPClient client, int initialRetrySeconds, int maxRetries) {
        fClient = client;
        fInitialRetrySeconds = initialRetrySeconds;
        fMaxRetries = maxRetries;
        // Registration must hold the set's lock because clearAllCookies iterates the set, possibly
        // from another thread.
        synchronized (fAllItems) {
            fAllItems.add(this);
        }
    }

    /**
     * For all of the items that have been constructed, clear the state cookies.
     */
    public static void clearAllCookies() {
        synchronized (fAllItems) {
            for (Iterator<MIDServerInfoRemote> itemIter = fAllItems.iterator(); itemIter.hasNext();) {
                MIDServerInfoRemote item = itemIter.next();
                // Each live object clears its own client's cookies; the whole sweep holds the set
                // lock, so a constructor running at the same time cannot modify the set
                // mid-iteration.
                if (item != null) item.clearCookies();
            }
        }
    }

    public void clearCookies() {
        // The HttpState objects looks like it only used by the HttpClient to
        // remember the set of cookies. If we need to start fresh with a new set of cookies we can clear.
        HttpState state = fClient.getState();
        // getState can return null here, in which case there are no cookies to clear.
        if (state != null)
            state.clearCookies();
    }

    /**
     * Returns the Document of the first response without an error. Returns null in four cases: a
     * 401, after a service restart is requested; any status not in RETRYABLE_HTTP_ERRORS; an
     * interrupt during a wait; or when the retries run out. The purpose only labels log messages
     * and defaults to GetInstanceInfo when it is absent or empty.
     */
    private Document request(Map<String, String> params) {
        boolean retry = true;
        int i = 0;
        String purpose = params.get(PURPOSE);
        if (StringUtil.nil(purpose)) {
            purpose = "GetInstanceInfo";
        }
        // Wait before the next retry, in seconds; it doubles after every wait.
        int curTimeout = fInitialRetrySeconds;
        while (retry) {
            Document result = fClient.request(params);
            // Success is judged by hasError rather than by the result, so whatever Document the
            // client produced is returned as is.
            if (!fClient.hasError())
                return result;

            // See if there is an authentication error (status code == 401). If we have
            // a bad username or password then there is nothing else that we can do here accept fail.
            // The service is restarted so that changed credentials can be picked up.
            //
            int responseCode = fClient.getResponseCode();

            if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                fLogger.error(purpose + ": Authentication failed for MID server user. " +
                                "Please make sure that the MID username/password is correct."
                );

                // restartService runs on a new thread and returns at once, so this request still
                // ends with null while the restart proceeds.
                MIDServiceWrapper.restartService();

                return null;
            }

            // Not an authentication issue. Is it a potentially retryable error
            if (!RETRYABLE_HTTP_ERRORS.contains(responseCode)) {
                fLogger.error(purpose + ": non-retryable html response - " + fClient.getErrorMessage());
                return null;
            }
            // Trace with fMaxRetries 5: failures at i 0 through 4 each wait and retry. The failure
            // at i 5 logs the final error, and the loop ends after six requests.
            retry = i < fMaxRetries;
            if (retry) {
                // We ran into a potentially retryable error. Log a warning, wait for the current timeout
                // (doubled after every attempt) and try again.
                //
                try {
                    fLogger.warn(purpose + ": request failed - " + fClient.getErrorMessage()
                                                                                + " waiting " + curTimeout + " seconds to retry");

                    // Retry with a fresh set of cookies.
                    //
                    clearCookies();
                    // Blocks the calling thread for the whole wait, up to 160 seconds with the
                    // defaults.
                    Thread.sleep(curTimeout * 1000);
                } catch (InterruptedException e) {
                    fLogger.warn(purpose + ": Interrupted while waiting to retry request");
                    Thread.currentThread().interrupt();
                    // An interrupt during the wait abandons the request instead of retrying.
                    return null;
                }
                curTimeout += curTimeout;
            } else {
                fLogger.error(purpose + ": unable to connect after " + fMaxRetries + " retries due to "
                                                                         + fClient.getErrorMessage());
            }
            i++;
        }
        return null;
    }

    @Override
    public Document getMIDServerCredentials(String agentId) {
        Map<String,String> params = new HashMap<String,String>();
        params.put(AGENT, agentId);
        params.put(PURPOSE, "GetCredentials");
        return request(params);
    }

    public Document getAutomationEncryptionKeys(String agentId) {
        Map<String,String> params = new HashMap<String,String>();
        params.put(AGENT, agentId);
        params.put(PURPOSE, "GetAutomationEncryptionKeys");
        return request(params);
    }

    public Document getCloudServiceAccountInfo(String agentId) {
        Map<String,String> params = new HashMap<String,String>();
        params.put(AGENT, agentId);
        params.put(PURPOSE, "GetCloudServiceAccountInfo");
        return request(params);
    }

    public Optional<Boolean> getIsAgentValid(String agentId) {
        Map<String, String> params = new HashMap<>();
        params.put(AGENT, agentId);
        params.put(PURPOSE, "GetIsAgentValid");
        // Empty means no answer: either the request failed or the ecc_agent_valid element is
        // missing or empty. Any value other than the exact string true maps to false.
        Document result = request(params);
        if (result == null)
            return Optional.empty();

        String valid = XMLUtil.getElementValueByTagName(result, ECC_AGENT_VALID);
        return StringUtil.nil(valid) ? Optional.empty() : Optional.of(valid.equals("true"));
    }

    public boolean updateEccQueueProcessingToReady(String agentName) {
        fLogger.info("Setting ECC queue output records from processing state to ready for agent: %s", agentName);
        Map<String,String> params = new HashMap<String,String>();
        params.put(AGENT, agentName);
        params.put(PURPOSE, "UpdateQueueFromProcessingToReady");
        Document result = request(params);
        // Success only means a Document came back; its contents are not inspected.
        return result != null;
    }

    @Override
    public Document postMIDServerAffinities(String type, String affinityId, String agentId,
            String credentialId, String probe, String credentialTag) {
        // The instance expects its own parameter names, so the arguments are renamed on the way
        // in; for example, probe travels as probe_id and affinityId as affinity_id.
        Map<String,String> params = new HashMap<String, String>();
        params.put(AGENT, agentId);
        params.put(PURPOSE, "UpdateCredentialAffinity");
        params.put("type", type);
        params.put("affinity_id", affinityId);
        params.put("credential_id", credentialId);
        params.put("probe_id", probe);
        params.put("credential_tag", credentialTag);
        return request(params);
    }

    /**
     * Unlike the other queries, the caller chooses the purpose, and the
     * UPDATE_OR_INSERT_PRIV_AFFINITY and DELETE_PRIV_AFFINITY constants exist for that. If the
     * purpose is null or empty, request logs under GetInstanceInfo.
     */
    public Document postPrivilegedCommandAffinity(String affinityId, String command, String midServerId, String purpose) {
        Map<String,String> params = new HashMap<String, String>();
        params.put(AGENT, midServerId);
        params.put("affinityId", affinityId);
        params.put("command", command);
        params.put(PURPOSE, purpose);
        return request(params);
    }
}
