/*
 * Runs a list of CIM queries against the probe's source host over WBEM and returns the results as
 * the probe's XML result. The constructor turns probe parameters into WbemConnectionParameters and
 * splits the raw queries parameter. On each run, probe() expands ${name} placeholders in every
 * query, hands the expanded list to CimQuery, and inserts each unexpanded query into its result
 * element before importing the document. fQueries, fExpandedQueries and the cimquery elements of
 * the result must stay index-aligned, because the original text is matched back by position.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.ProbeParameter;
import com.quavonia.mid.probe.cim.CimQuery;
import com.quavonia.mid.probe.cim.CimQueryException;
import com.quavonia.mid.probe.cim.wbem.WbemConnectionParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides the legacy probe implementation for CIM queries over WBEM.
 *
 */
public final class CimProbeV1 extends AProbe {

    // Class enums/constants
    private static final Logger fLogger = LoggerFactory.getLogger(CimProbeV1.class);

    private static final String PARAMETER_QUERIES = "queries";

    // All the parameters related to the WBEM connection
    private static final String PARAMETER_SCHEMA = "schema";
    private static final String PARAMETER_PORT = "port";
    private static final String PARAMETER_NAMESPACE = "namespace";
    private static final String PARAMETER_CONNECTION_RETRIES = "retries";
    private static final String PARAMETER_CONNECTION_TIMEOUT = "connection_timeout";
    private static final String PARAMETER_SOCKET_TIMEOUT = "socket_timeout";

    /**
     * Captures the name inside ${...}; \w+ allows only letters, digits and underscore, so forms
     * such as ${a-b} or ${} never match and stay in the query as written.
     */
    private static final Pattern VARIABLE_EXPANSION_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

    /**
     * Queries are separated by two semicolons; String.split drops trailing empty strings, so
     * "q1;;q2;;" yields two queries.
     */
    private static final String QUERIES_PARAMETER_DELIMITER = ";;";

    // Used to perform variable replacement in the query strings
    private static final String VAR_REPLACE_PREFIX = "\\Q${";
    /**
     * Together with the prefix this builds \Q${name}\E, so replaceAll matches the token as literal
     * text even though $ and { are special in a regex.
     */
    private static final String VAR_REPLACE_SUFFIX = "}\\E";

    // Used to query the doc for the raw queries (mainly performed when merging to XML doc)
    private static final String XPATH_CIMQUERY = "//cimqueryset/cimquery";

    // Used when building resulting XML
    private static final String XML_PROBE_QUERY = "probeQuery";
    private static final String XML_QUERY = "query";

    // Class properties
    private static final ProbeParameter PARAM_REQUEST_INTERVAL = new ProbeParameter(MIDConfigParameter.CIM_REQUEST_INTERVAL, 0);
    private static final ProbeParameter PARAM_HOST_CONNECTION_LIMIT = new ProbeParameter(MIDConfigParameter.CIM_HOST_CONNECTION_LIMIT, 0);

    // Instance properties
    private final WbemConnectionParameters fConnectionParameters;
    /**
     * Raw queries as split from the parameter; null when the queries parameter is absent, which
     * initialize reports only once probe runs.
     */
    private final String[] fQueries;
    /**
     * Filled by initialize on every probe call, holding one entry per raw query at the same index.
     */
    private String[] fExpandedQueries;

    public CimProbeV1(Map<String, String> parameters) {
        super(parameters);
        String namespace = getParameter(PARAMETER_NAMESPACE);
        if (namespace == null)
            namespace = "interop"; // Default to the interop namespace

        // If a port is given without a known schema, infer the schema from the well-known WBEM ports
        int port = getIntParameter(PARAMETER_PORT);
        String schema = getParameter(PARAMETER_SCHEMA);
        // Inference happens only when a nonzero port comes without an http or https schema: port
        // 5989 gives https, 5988 gives http, and any other port keeps whatever schema was given,
        // including null.
        if (port != 0 && (!"https".equals(schema) && !"http".equals(schema))) {
            if (port == 5989)
                schema = "https";
            else if (port == 5988)
                schema = "http";
            // Keep the given schema otherwise
        }

        // Build our queries list
        String queries = getParameter(PARAMETER_QUERIES);

        // Now build what we need to perform our job
        fConnectionParameters = new WbemConnectionParameters(schema, getSource(), port, namespace);

        // The following is optional
        int connectionRetries = getIntParameter(PARAMETER_CONNECTION_RETRIES, -1);
        // -1 marks an absent optional setting, so the connection object keeps its own default
        // unless the parameter is present; the same rule applies to both timeouts below.
        if (connectionRetries != -1) {
            fConnectionParameters.setConnectionRetries(connectionRetries);
        }
        // Connection timeout controls how long we will try to connect to a port before quitting
        int connectionTimeout = getIntParameter(PARAMETER_CONNECTION_TIMEOUT, -1);
        if (connectionTimeout != -1) {
            fConnectionParameters.setConnectionTimeout(connectionTimeout);
        }
        // Socket timeout controls how long we wait for a response over an open connection
        int socketTimeout = getIntParameter(PARAMETER_SOCKET_TIMEOUT, -1);
        if (socketTimeout != -1) {
            fConnectionParameters.setSocketTimeout(socketTimeout);
        }
        // These two are always applied, taking the default of 0 given in their ProbeParameter when
        // not configured.
        fConnectionParameters.setRequestInterval(PARAM_REQUEST_INTERVAL.getIntegerValue(this));
        fConnectionParameters.setHostConnectionLimit(PARAM_HOST_CONNECTION_LIMIT.getIntegerValue(this));
        fConnectionParameters.setCredentialId(getParameter("credential_id"));
        fConnectionParameters.setCredentialTag(getParameter("credential_tag"));

        // We require at least one query, report upward if not
        fQueries = queries != null ? queries.split(QUERIES_PARAMETER_DELIMITER) : null;
    }

    /**
     * Only CimQueryException is caught and turned into a probe error; the IllegalArgumentException
     * from initialize or expandVariables escapes to the caller, and on any failure no result
     * element is created.
     */
    @Override
    public void probe() {
        try {
            initialize();
            CimQuery cim = new CimQuery(fConnectionParameters, fExpandedQueries);
            Document results = cim.query();
            // Runs before the import so that the inserted probeQuery elements are copied into the
            // probe result along with the query results.
            insertOriginalQueries(results);
            Element probeResult = newResult();
            XMLUtil.importNodeList(probeResult, results.getChildNodes());
        } catch (CimQueryException e) {
            fLogger.error(e);
            setError(e.toString());
        }
    }

    /**
     * Some preprocessing
     */
    private void initialize() {
        // Checked at run time rather than in the constructor, so a probe without queries still
        // constructs and fails only when probe is called.
        if (fQueries == null || fQueries.length == 0)
            throw new IllegalArgumentException("CIM queries not specified for probe.");

        // Expand the '${}' variables in the queries
        fExpandedQueries = new String[fQueries.length];
        for (int i = 0, n = fQueries.length; i < n; ++i) {
            // Expansion looks names up in fParameters, so any entry of the probe's parameter map
            // can be referenced as ${name}.
            fExpandedQueries[i] = expandVariables(fQueries[i], fParameters);
        }
    }

    /**
     * Adds the original (unexpanded) query to each query element of the results.
     *
     * @param results
     *            The XML query results
     */
    private void insertOriginalQueries(Document results) {
        // Now that we've converted to XML, insert the original query before the resulting query
        NodeList cimqueries = XMLUtil.selectNodes(results.getDocumentElement(), XPATH_CIMQUERY);
        // The pairing is positional: the i-th cimquery element receives fQueries[i], so the result
        // must hold one element per query in input order; with no cimquery elements nothing is
        // inserted.
        for (int i = 0, n = cimqueries.getLength(); i < n; ++i) {
            Element cimquery = (Element)cimqueries.item(i);
            // Get the existing query tag and insert before it
            Element query = (Element)cimquery.getElementsByTagName(XML_QUERY).item(0);
            Element probeQuery = results.createElement(XML_PROBE_QUERY);
            // Puts probeQuery ahead of the first query child; if there is none, item(0) is null
            // and DOM insertBefore appends probeQuery at the end instead.
            cimquery.insertBefore(probeQuery, query);
            // The original query is stored as a CDATA section
            CDATASection cdata = results.createCDATASection(fQueries[i]);
            probeQuery.appendChild(cdata);
        }
    }

    /**
     * Parses an input string for ${}'s from a parameter dictionary.
     *
     * @param input
     *            The string to parse
     * @param parameters
     *            The dictionary used as part of parsing
     * @return A string, with any present ${} replaced by corresponding values
     * @throws IllegalArgumentException
     *             Thrown if any ${} are found in query but do not exist in parameters
     */
    private String expandVariables(String input, Map<String, String> parameters) {
        // Until we find all the variables, our replaced query is the input query
        String qry = new String(input);

        // If a variable is referenced but not passed as a parameter, we will fail
        Matcher matcher = VARIABLE_EXPANSION_PATTERN.matcher(input);
        // The matcher scans the unmodified input while qry accumulates replacements, and each name
        // is validated before it is replaced. Example: "select * from ${cls}" with
        // cls=CIM_ComputerSystem becomes "select * from CIM_ComputerSystem"; a name used twice is
        // fully replaced on its first match, and the second replaceAll finds nothing left.
        while (matcher.find()) {
            // See if we have at least one character
            String key = matcher.group(1);
            if (StringUtil.nil(key) || !parameters.containsKey(key)) {
                throw new IllegalArgumentException("Parameter variable `" + StringUtil.subNil(key, "")
                        + "` specified in query but not provided.");
            }

            // Retrieve our value and make sure it also isn't null
            String value = parameters.get(key);
            // Presence of the key is not enough: a value that StringUtil.nil flags also aborts the
            // whole probe run.
            if (StringUtil.nil(value)) {
                throw new IllegalArgumentException("Parameter variable `" + key + "` is empty.");
            }

            // Replace all instances of the variable with its literal value and proceed
            String replace = new StringBuilder(VAR_REPLACE_PREFIX).append(key).append(VAR_REPLACE_SUFFIX).toString();
            // Matcher.quoteReplacement keeps $ and \ in the value literal; otherwise a value such
            // as p$1 would be read as a group reference.
            qry = qry.replaceAll(replace, Matcher.quoteReplacement(value));
        }

        return qry;
    }

}
