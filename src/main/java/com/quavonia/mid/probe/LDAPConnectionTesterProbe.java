/*
 * Checks whether an LDAP server, or a search under a given node, can be reached. initTry reads the
 * server, the target, an optional rdn and filter pair and an optional URL override, then builds
 * the connection environment. probe then retries doWork up to four times with a one-second pause.
 * doWork opens a JNDI InitialLdapContext and runs a subtree search when a target or an
 * rdn-plus-filter pair is given. It turns any NamingException into error text through
 * CommonLDAPErrorAnalyzer, always closes the context, and finishes with a completion payload.
 */
package com.quavonia.mid.probe;

import com.glide.sys.ldap.CommonLDAPErrorAnalyzer;
import com.glide.sys.ldap.LDAP;
import com.glide.sys.ldap.LDAPTarget;
import com.glide.util.Counter;
import com.glide.util.ILDAPConstants;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.w3c.dom.Element;

/**
 * Class LDAPConnectionTester. Verify the ability to connect and perform a
 * simple query on a particular node or server.
 */
public class LDAPConnectionTesterProbe extends AbstractImportExportProbe implements ILDAPConstants, IDataSource, IJDBC {
    private static final Logger fLogger = LoggerFactory.getLogger(LDAPConnectionTesterProbe.class);

    /**
     * Keys in the error string built by respondECCQError, for example
     * "ERR_CODE=40200,ERR_MSG=Failed to set connection...".
     */
    private static final String ERR_MSG = "ERR_MSG";
    private static final String ERR_CODE = "ERR_CODE";

    protected static final String METRIC_LDAP_PROBE_EXECUTION_TIME = "ldap_test_conn_probe.execution.time";
    /**
     * Code reported when init fails; being positive, it selects the ERR_CODE/ERR_MSG format in
     * respondECCQError.
     */
    private static final int LDAP_TEST_ERROR_ACL_ACCESS = 40200;

    protected String fLDAPServerId;
    /**
     * Target record id from the "name" parameter; when set, it takes precedence over rdn and
     * filter.
     */
    protected String fTargetId;
    protected LDAP fLDAP;
    protected Hashtable fLDAPEnv;
    protected String fRdn;
    protected String fFilter;

    public LDAPConnectionTesterProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Execute the LDAP probe
     */
    public void probe() {
        StopWatch sw = new StopWatch();
        if (!init()) {
            // Reported with a null message list; the positive code keeps respondECCQError from
            // iterating that list.
            respondECCQError(LDAP_TEST_ERROR_ACL_ACCESS,
                    "Failed to set connection to LDAP. Make sure the MID server user has access to read from ldap_server_config table", null);
            return;
        }

        // Same retry pattern as the other LDAP probes: up to four attempts, a one-second sleep
        // before each retry, and the cumulative elapsed time fired after every attempt.
        int retry = 0;
        do {
            if (++retry > 1)
                sleepOneSecond();
            try {
                doWork();
                break;
            } catch (Exception e) {
                setError(e);
            } finally {
                Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME, sw.getTime()));
            }
        } while (retry <= 3);
    }

    protected void doWork() throws Exception {
        StopWatch sw = new StopWatch();

        InitialLdapContext context = null;
        try {
            // The millisecond connect timeout must be in the environment before it is handed to
            // the context constructor, which connects using it.
            fLDAPEnv.put("com.sun.jndi.ldap.connect.timeout", "10000");
            context = new InitialLdapContext(fLDAPEnv, null);

            // Without a target id and without both rdn and filter, only context creation is
            // exercised, so a successful connect alone counts as a pass.
            if (StringUtil.notNil(this.fTargetId) || ((StringUtil.notNil(this.fRdn)) && (StringUtil.notNil(this.fFilter))))
                testOUConnectionDirectly(context);

        } catch (NamingException ex) {
            // The analyzer derives a code, a message and extra messages from the exception;
            // respondECCQError formats them.
            CommonLDAPErrorAnalyzer a = new CommonLDAPErrorAnalyzer();
            a.analyze(ex);
            respondECCQError(a);
        } finally {
            // Close failures are swallowed so they cannot replace the test outcome.
            if (context != null)
                try {
                    context.close();
                } catch (Exception ignore) {
                }
        }

        // Runs after both success and a naming error. It rebuilds the payload but does not reset
        // the error text that respondECCQError set.
        respondECCQCompleted();
        Events.fire(new GenericScalarMetricEvent(METRIC_LDAP_PROBE_EXECUTION_TIME + ".TEST.CONNECTION", sw.getTime()));
    }

    private void testOUConnectionDirectly(InitialLdapContext context) throws NamingException {
        // A target is looked up only when a target id exists; otherwise the rdn and filter from
        // the parameters are used as they are.
        LDAPTarget target = (StringUtil.notNil(this.fTargetId)) ? LDAPTarget.get(this.fTargetId) : null;
        SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        // Scope 2 is SearchControls.SUBTREE_SCOPE, so the whole tree below the rdn is searched.
        ctls.setSearchScope(2);

        // A target's RDN is passed through the configured LDAP object's getSearchRDN before
        // searching.
        String rdn = (StringUtil.notNil(this.fTargetId)) ? fLDAP.getSearchRDN(target.getRDN()) : fRdn;
        fLogger.info((StringUtil.notNil(this.fTargetId)) ? target.getInitialQuery() : fFilter);
        String filter = (StringUtil.notNil(this.fTargetId)) ? target.getInitialQuery() : fFilter;

        // Removes CRLF pairs so a multi-line stored filter becomes one line; a lone CR or LF is
        // kept.
        filter = filter.replaceAll("\r\n", "");
        NamingEnumeration<SearchResult> results = context.search(rdn, filter, ctls);
        // Only whether the search call throws matters; the results are closed without being read.
        results.close();
    }

    protected void respondECCQCompleted() {
        fPayload = new XMLDocument("results");
        Element r = newResult();

        setCurrent(r);

        setParameter("topic", getParameter("topic"));
        // This probe sets name to "true" in both completion and error responses.
        setParameter("name", "true");
        setParameter("agent_correlator", getParameter("agent_correlator"));
        setPayload(fPayload);
        fSequence = Counter.next("ecc:sequence");
    }

    /**
     * We couldn't process the results successfully, so we need to send an error
     * response back to the ECC queue
     * 
     * @param a
     *            The analyzer, containing the error code and error message to
     *            return.
     */
    protected void respondECCQError(CommonLDAPErrorAnalyzer a) {
        respondECCQError(a.getErrorCode(), a.getErrorMessage(), a.getMessages());
    }

    /**
     * We couldn't process the results successfully, so we need to send an error
     * response back to the ECC queue
     * 
     * @param errorCode
     *            The LDAP error code to return.
     * @param errorMessage
     *            The LDAP error message to return.
     * @param messages
     *            Any extra messages
     */
    protected void respondECCQError(int errorCode, String errorMessage, List<String> messages) {
        fPayload = new XMLDocument("results");
        Element r = newResult();

        setCurrent(r);

        // Clears the earlier error text first, so the messages below are not appended to a
        // previous attempt's error.
        setError("");
        if (errorCode > 0) {
            setError(new StringBuilder().append(ERR_CODE).append("=").append(errorCode).append(",").append(ERR_MSG).append("=").append(errorMessage)
                    .toString());
        } else {
            // With no positive code, each message is appended followed by a newline; for example,
            // two messages give "m1\nm2\n".
            for (String message : messages)
                setError(getError() + message + "\n");
        }

        setParameter("topic", getParameter("topic"));
        setParameter("name", "true");
        setParameter("agent_correlator", getParameter("agent_correlator"));
        setPayload(fPayload);
        fSequence = Counter.next("ecc:sequence");
    }

    protected boolean initTry() {
        fLDAPServerId = getParameter("source");
        fTargetId = getParameter("name");

        this.fLDAP = new LDAP();
        this.fLDAP.setConfigID(fLDAPServerId);

        String serverURL = getParameter("server_url");
        // rdn and filter are read only when no target is named, so a target always wins.
        if (StringUtil.nil(fTargetId)) {
            fRdn = getParameter("rdn");
            fFilter = getParameter("filter");
        }

        // An explicit server_url replaces the configured URL before setup builds the environment.
        if (StringUtil.notNil(serverURL))
            fLDAP.setLDAPUrl(serverURL);

        // A null environment makes init fail, which probe reports as the ACL access error.
        fLDAPEnv = fLDAP.setup();
        if (fLDAPEnv == null)
            return false;

        fLogger.debug("LDAP is ready for connection testing: " + fLDAPServerId + "(" + fTargetId + ")");
        return true;
    }
}
