/*
 * Runs CIM statements against the probe's source host through the CimIQL library and turns its
 * results into the probe's XML result. probe() builds WBEM connection settings from the
 * parameters, splits and ${name}-expands the statements, gathers CIM credentials from the MID
 * credentials provider, and lets CimIQL connect and query. Successful logins are reported back to
 * the provider through CredentialResultHandler. The XML built from the results gets each original,
 * unexpanded statement inserted beside its executed form before it is imported into the probe
 * result. A class-wide logger, registered when the class loads, forwards CimIQL messages and
 * transactions to the MID log.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.google.common.collect.Lists;
import com.quavonia.mid.ProbeParameter;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.cimiql.CimException;
import com.draritra.cimiql.CimIQL;
import com.draritra.cimiql.connection.CimConnectionParameters;
import com.draritra.cimiql.connection.CimCredential;
import com.draritra.cimiql.connection.CimCredentialCollection;
import com.draritra.cimiql.connection.ICimCredential;
import com.draritra.cimiql.connection.ICimCredentialResultHandler;
import com.draritra.cimiql.log.CimLog;
import com.draritra.cimiql.log.ICimLogger;
import com.draritra.cimiql.log.ICimTransactionLogger;
import com.draritra.cimiql.log.transaction.JsonTransactionTransformer;
import com.draritra.cimiql.log.transaction.Transaction;
import com.draritra.cimiql.result.CimResult;
import com.draritra.cimiql.result.CimResultList;
import com.draritra.cimiql.result.transformers.JsonResultTransformer;
import com.draritra.cimiql.result.transformers.XmlResultTransformer;
import com.draritra.cimiql.wbem.WbemConnectionParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides the CimIQL based probe implementation for CIM queries over WBEM.
 *
 */
public final class CimProbeV2 extends AProbe {

    // Class enums/constants
    private static final Logger fLogger = LoggerFactory.getLogger(CimProbeV2.class);

    // Forwards CimIQL log messages and transactions to the MID logger
    private static final ICimLogger CIMLOGGER = new ICimTransactionLogger() {

        // Every CimIQL message gets a "CimIQL: " prefix and goes to the MID logger method of the
        // same level; a throwable is passed on only for WARNING and ERROR, and levels not listed
        // in the switch are dropped.
        @Override
        public void log(Level level, String message, Throwable e) {
            String msg = new StringBuilder("CimIQL: ").append(message).toString();
            switch (level) {
                case INFO:
                    fLogger.info(msg);
                    break;
                case WARNING:
                    if (e != null)
                        fLogger.warn(msg, e);
                    else
                        fLogger.warn(msg);
                    break;
                case ERROR:
                    if (e != null)
                        fLogger.error(msg, e);
                    else
                        fLogger.error(msg);
                    break;
                case DEBUG:
                    fLogger.debug(msg);
                    break;
            }
        }

        // Renders each transaction as pretty-printed JSON and emits it through fLogger.debug,
        // never at a higher level.
        @Override
        public void logTransaction(Transaction transaction) {
            String json = new JsonTransactionTransformer(new JsonTransactionTransformer.Flag[] { JsonTransactionTransformer.Flag.PRETTY })
                    .transform(transaction);
            fLogger.debug(new StringBuilder("CimIQL: Transaction: ").append(json).toString());
        }

    };

    // Reports credentials that logged in successfully back to the MID credentials iterator
    private final class CredentialResultHandler implements ICimCredentialResultHandler {

        /**
         * Source address given to findCredentials; the handler uses it to open its own credentials
         * iterator for the same address.
         */
        private final String fIp;

        /**
         * Used as the CredentialResultHandler by CimProbeV2 (to support CimIQL)
         *
         * @param ip
         */
        public CredentialResultHandler(String ip) {
            fIp = ip;
        }

        /**
         * Marks the matching MID credential as worked after a successful login.
         */
        @Override
        public void handleLoginResult(ICimCredential credential, boolean successful) {
            // Only care if there is a successful connection to a given cred
            if (!successful)
                return;

            // Find out if the connected credential is one which we started with
            ICredentialsIterator credentialIterator = getCredentialIterator(fIp);
            // Opens a fresh iterator instead of reusing the one from findCredentials, which that
            // method already walked to its end. Every provider credential whose username and
            // password both equal the successful CimIQL credential is marked as worked with the
            // probe parameter, so duplicate matches are all marked.
            while (credentialIterator.hasNext()) {
                Credential cred = credentialIterator.next();
                if (cred.getUsername().equals(credential.getUsername()) && cred.getPassword().equals(credential.getPassword())) {
                    // This cred[+user] is known to work on ip
                    credentialIterator.worked(getParameter("probe"));
                }
            }
        }
    }

    /**
     * statements takes precedence over queries when both are present; statement_names is optional,
     * and all of them are split on ;;.
     */
    private static final String PARAMETER_QUERIES = "queries";
    private static final String PARAMETER_STATEMENTS = "statements";
    private static final String PARAMETER_STATEMENT_NAMES = "statement_names";

    // All the parameters related to the WBEM connection
    private static final String PARAMETER_SCHEMA = "schema";
    private static final String PARAMETER_PORT = "port";
    private static final String PARAMETER_NAMESPACE = "namespace";
    private static final String PARAMETER_CONNECTION_RETRIES = "retries";
    private static final String PARAMETER_CONNECTION_TIMEOUT = "connection_timeout";
    private static final String PARAMETER_SOCKET_TIMEOUT = "socket_timeout";

    /**
     * Matches ${name} where name is one or more word characters; other brace forms are left in the
     * statement as written.
     */
    private static final Pattern VARIABLE_EXPANSION_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

    private static final String QUERIES_PARAMETER_DELIMITER = ";;";

    // Used to perform variable replacement in the statement strings
    private static final String VAR_REPLACE_PREFIX = "\\Q${";
    /**
     * With the prefix this forms \Q${name}\E, a regex that matches the token literally in
     * replaceAll.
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
    /**
     * When this evaluates true, probe also logs the complete CimIQL result list as pretty-printed
     * JSON; the default given here is false.
     */
    private static final ProbeParameter PARAM_DEBUG = new ProbeParameter(MIDConfigParameter.CIM_DEBUG, false, "debug");
    /**
     * Handed to the builder as the maximum requests per batch, with a default of 1 given here.
     */
    private static final ProbeParameter PARAM_BATCH_SIZE = new ProbeParameter(MIDConfigParameter.CIM_BATCH_SIZE, 1);
    /**
     * Defaults to CimIQL's DEFAULT_INTEROP_NAMESPACES joined with commas and is split on commas
     * again when the builder is made, so an override is given as one comma-separated string.
     */
    private static final ProbeParameter PARAM_INTEROP_NAMESPACES = new ProbeParameter("interop_namespaces",
            StringUtils.join(CimConnectionParameters.DEFAULT_INTEROP_NAMESPACES, ','));

    // Register our CimIQL logger that forwards messages to the MID logger
    static {
        // Runs once, when the class is first loaded and before any instance exists, registering
        // CIMLOGGER with CimLog at the DEBUG level.
        CimLog.registerLogger(ICimLogger.Level.DEBUG, CIMLOGGER);
    }

    /**
     * Reads no parameters itself; all parsing is deferred to probe, so bad parameters surface only
     * when the probe runs.
     */
    public CimProbeV2(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() {
        // Parameter parsing and expansion run before the try block, so an IllegalArgumentException
        // for missing statements, an unresolvable schema or an unknown variable escapes probe
        // instead of becoming a probe error.
        boolean debugging = PARAM_DEBUG.getBooleanValue(this);

        WbemConnectionParameters.Builder paramBuilder = createConnectionParametersBuilder();
        String[] statements = parseStatements();
        String[] expandedStatements = expandStatements(statements);
        String[] statementNames = parseStatementNames();

        List<CimResult> results;
        try {
            results = query(paramBuilder, expandedStatements, statementNames);
            if (debugging) {
                String json = new JsonResultTransformer(new JsonResultTransformer.Flag[] { JsonResultTransformer.Flag.PRETTY })
                        .transform(results);
                fLogger.debug(new StringBuilder("CimIQL: Result: ").append(json).toString());
            }
        } catch (CimException e) {
            // A CimException becomes the probe error and ends the run without a result element;
            // any other exception is rethrown wrapped in a RuntimeException.
            fLogger.error(e);
            setError(e.getMessage());
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The transformed XML is matched back to the statements by text rather than by position,
        // so the result elements need not follow statement order.
        Document resultsXml = new XmlResultTransformer().transform(results);
        insertOriginalStatements(resultsXml, statements, expandedStatements);
        Element probeResult = newResult();
        XMLUtil.importNodeList(probeResult, resultsXml.getChildNodes());
    }

    /**
     * Executes the CimIQL query and returns the result.
     *
     * @param paramBuilder
     * @param expandedStatements
     * @param statementNames
     * @return List of CimIQL results
     * @throws CimException
     */
    private List<CimResult> query(WbemConnectionParameters.Builder paramBuilder, String[] expandedStatements, String[] statementNames) throws CimException {
        // Credentials are collected and set before build so the built parameters carry them; each
        // call opens a new credentials iterator for the source address.
        CimCredentialCollection credentials = findCredentials(getSource());

        // Complete our collection of credentials and the class will then take care of the rest
        paramBuilder.setCredentials(credentials);

        // Build our connection parameters, and hand them over to cimiql to handle the actual connection
        WbemConnectionParameters params = paramBuilder.build();

        CimIQL cimiql = new CimIQL(params);

        // Wrap every failure in a CimException for reporting upward
        CimResultList results;
        // Both branches rethrow a CimException, so this method surfaces failures only as
        // CimException; an incoming CimException is re-wrapped with its own message and itself as
        // cause.
        try {
            results = cimiql.query(expandedStatements, statementNames);
        } catch (CimException e) {
            throw new CimException(e.getMessage(), e);
        } catch (Exception e) {
            // An exception we don't know how to process (yet?)
            throw new CimException(e);
        }
        return results.getList();
    }

    /**
     * Loads up the collection of cim credentials.
     *
     * @return Collection of credentials for CIM
     */
    private CimCredentialCollection findCredentials(String ipAddress) {
        // Copies each provider credential's username and password into a CimCredential, keeping
        // the provider's order; an address with no credentials yields a collection over an empty
        // list.
        ICredentialsIterator credentialsIterator = getCredentialIterator(ipAddress);

        // Build our list of credentials
        List<ICimCredential> cimCredentials = Lists.newLinkedList();
        while (credentialsIterator.hasNext()) {
            Credential midCredential = credentialsIterator.next();
            cimCredentials.add(new CimCredential(midCredential.getUsername(), midCredential.getPassword()));
        }

        // Build our CimCredentialCollection object with the above lists
        return new CimCredentialCollection(cimCredentials, new CredentialResultHandler(ipAddress));
    }

    /**
     * Retrieve an object that can iterate our credentials.
     *
     * @param ipAddress
     * @return Object which can pull credentials from MID's credentials api
     */
    private ICredentialsIterator getCredentialIterator(String ipAddress) {
        // Only CIM-type credentials are requested, narrowed by the credential_id and
        // credential_tag parameters; findCredentials and the handler each call this to get their
        // own iterator.
        ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
        CredentialType[] types = new CredentialType[] { CredentialType.CIM };
        ICredentialsIterator credentialsIterator = provider.iterator(types, ipAddress,
                getParameter("credential_id"), getParameter("credential_tag"));
        return credentialsIterator;
    }

    /**
     * Based on probe parameters, create a builder to prepare the building of connection parameters for CIM.
     *
     * @return Builder for the WBEM connection parameters
     */
    private WbemConnectionParameters.Builder createConnectionParametersBuilder() {
        String namespace = getParameter(PARAMETER_NAMESPACE);
        if (namespace == null)
            namespace = "interop"; // Default to the interop namespace

        // Determine the schema and port; each can be derived from the other
        int port = getIntParameter(PARAMETER_PORT);
        WbemConnectionParameters.Schema schema;
        try {
            // The raw schema parameter goes to Schema.valueOf; a missing value or one matching no
            // constant throws and falls into the catch. With a valid schema and a port of 0, the
            // schema's default port is used.
            schema = WbemConnectionParameters.Schema.valueOf(getParameter(PARAMETER_SCHEMA));
            if (port == 0)
                port = schema.getDefaultPort();
        } catch (Exception e) {
            // If there's no port specified then we'll use the default HTTP port
            if (port == 0) {
                // Example: no usable schema and a port of 0 gives HTTP on 5988; no usable schema
                // with port 5989 asks Schema.forPort, and a port it cannot map fails the probe
                // with IllegalArgumentException.
                schema = WbemConnectionParameters.Schema.HTTP;
                port = 5988;
            } else {
                // Otherwise, we'll attempt to determine the schema type based on the given port
                try {
                    schema = WbemConnectionParameters.Schema.forPort(port);
                } catch (Exception e2) {
                    throw new IllegalArgumentException("Unable to determine the appropriate schema for port: " + port);
                }
            }
        }

        WbemConnectionParameters.Builder builder = new WbemConnectionParameters.Builder();
        // The hostname is always the probe's source address.
        builder.setSchema(schema).setHostname(getSource()).setPort(port).setNamespace(namespace);

        // The following is optional
        int connectionRetries = getIntParameter(PARAMETER_CONNECTION_RETRIES, -1);
        // -1 marks an absent optional setting, so the builder keeps its own value for retries and
        // both timeouts unless the parameter is given.
        if (connectionRetries != -1) {
            builder.setConnectionRetries(connectionRetries);
        }
        // Connection timeout controls how long we will try to connect to a port before quitting
        int connectionTimeout = getIntParameter(PARAMETER_CONNECTION_TIMEOUT, -1);
        if (connectionTimeout != -1) {
            builder.setConnectionTimeout(connectionTimeout);
        }
        // Socket timeout controls how long we wait for a response over an open connection
        int socketTimeout = getIntParameter(PARAMETER_SOCKET_TIMEOUT, -1);
        if (socketTimeout != -1) {
            builder.setSocketTimeout(socketTimeout);
        }
        // Interval, host connection limit, batch size and interop namespaces are always set,
        // taking their ProbeParameter defaults when not configured.
        builder.setRequestInterval(PARAM_REQUEST_INTERVAL.getIntegerValue(this));
        builder.setHostConnectionLimit(PARAM_HOST_CONNECTION_LIMIT.getIntegerValue(this));
        builder.setMaxRequestsPerBatch(PARAM_BATCH_SIZE.getIntegerValue(this));
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" gives two
        // namespaces and no empty one.
        builder.setInteropNamespaces(StringUtils.split(PARAM_INTEROP_NAMESPACES.getStringValue(this), ','));

        return builder;
    }

    /**
     * Using probe parameters, build the list of CIM statements to execute.
     *
     * @return List of parsed statements (corresponding to CIM statements)
     */
    private String[] parseStatements() {
        // Build our statements list
        String str = getParameter(hasParameter(PARAMETER_STATEMENTS) ? PARAMETER_STATEMENTS : PARAMETER_QUERIES);
        // The chosen parameter must pass StringUtil.nil; the length check below also catches a
        // value made only of delimiters, since ";;;;" splits to an empty array.
        if (StringUtil.nil(str))
            throw new IllegalArgumentException("CIM statements not specified for probe.");

        String[] statements = str.split(QUERIES_PARAMETER_DELIMITER);
        if (statements == null || statements.length == 0)
            throw new IllegalArgumentException("No valid CIM statements provided to probe.");

        return statements;
    }

    /**
     * Using probe parameters, build the list of CIM statement names.
     *
     * @return List of parsed statement names, or null if none are given
     */
    private String[] parseStatementNames() {
        // Build our statement names list
        String statementNameStr = getParameter(PARAMETER_STATEMENT_NAMES);
        // Returns null rather than an empty array when no names are given; the names go to CimIQL
        // as they are, with no check here that their count matches the statements.
        if (StringUtil.nil(statementNameStr)) {
            return null;
        }

        String[] statementNames = statementNameStr.split(QUERIES_PARAMETER_DELIMITER);
        return (statementNames == null || statementNames.length == 0) ? null : statementNames;
    }

    /**
     * Applies the '${}' variable expansion to the list of CIM statements.
     *
     * @param queries CIM statements to expand
     * @return Expanded CIM statements
     */
    private String[] expandStatements(String[] queries) {
        // Expand the '${}' variables in the queries
        String[] expanded = new String[queries.length];
        // Each expanded entry keeps the index of its source statement, which
        // insertOriginalStatements relies on to map an expanded text back to its original.
        for (int i = 0, n = queries.length; i < n; ++i)
            expanded[i] = expandVariables(queries[i], fParameters);
        return expanded;
    }

    /**
     * Takes the results from CimIQL and the original query statements and repackage the result.
     *
     * @param results XML results from CimIQL
     */
    private void insertOriginalStatements(Document results, String[] originalQueries, String[] expandedQueries) {
        // We will need to match/convert the original queries to be a part of the results
        List<String> expanded = Lists.newArrayList();
        for (String expandedQuery : expandedQueries)
            expanded.add(expandedQuery.trim());

        // Now that we've converted to XML, insert the original query before the resulting query
        NodeList cimqueries = XMLUtil.selectNodes(results.getDocumentElement(), XPATH_CIMQUERY);
        for (int i = 0, n = cimqueries.getLength(); i < n; ++i) {
            Element cimquery = (Element) cimqueries.item(i);
            // Get the existing query tag and insert before it
            Element query = (Element) cimquery.getElementsByTagName(XML_QUERY).item(0);

            // Find the original query back from this expanded query
            String queryStr = query.getTextContent().trim();    // The XML text may carry surrounding whitespace
            // indexOf returns the first match, so two statements that expand to the same text both
            // receive the first original; apart from trimming, the executed text must equal the
            // expanded statement exactly.
            int originalIndex = expanded.indexOf(queryStr);

            // Now that we found the one, let's add it to the XML results
            Element probeQuery = results.createElement(XML_PROBE_QUERY);
            cimquery.insertBefore(probeQuery, query);
            // The original query is stored as a CDATA section
            CDATASection cdata = results.createCDATASection(originalQueries[originalIndex]);
            // CDATA keeps the original statement, including its ${name} tokens, out of XML
            // escaping.
            probeQuery.appendChild(cdata);
        }
    }

    /**
     * Parses an input string for ${}'s from a parameter dictionary.
     *
     * @param input The string to parse
     * @param parameters The dictionary used as part of parsing
     * @return A string, with any present ${} replaced by corresponding values
     * @throws IllegalArgumentException Thrown if any ${} are found in query but do not exist in parameters
     */
    private String expandVariables(final String input, Map<String, String> parameters) throws IllegalArgumentException {
        // Until we find all the variables, our replaced query is the input query
        String qry = new String(input);

        // If a variable is referenced but not passed as a parameter, we will fail
        Matcher matcher = VARIABLE_EXPANSION_PATTERN.matcher(input);
        // The matcher scans the unmodified input while qry accumulates replacements; for "select *
        // from ${cls} where Name='${cls}'" with cls=CIM_Chassis, both tokens are replaced on the
        // first match and the second replaces nothing new.
        while (matcher.find()) {
            // See if we have at least one character
            String key = matcher.group(1);
            // An unknown name fails the whole probe before any connection is made, since expansion
            // runs ahead of the query.
            if (StringUtil.nil(key) || !parameters.containsKey(key)) {
                throw new IllegalArgumentException("Parameter variable `" + StringUtil.subNil(key, "") + "` specified in query but not provided.");
            }

            // Retrieve our value and make sure it also isn't null
            String value = parameters.get(key);
            if (StringUtil.nil(value)) {
                throw new IllegalArgumentException("Parameter variable `" + key + "` is empty.");
            }

            // Replace all instances of the variable with its literal value and proceed
            String replace = new StringBuilder(VAR_REPLACE_PREFIX).append(key).append(VAR_REPLACE_SUFFIX).toString();
            // quoteReplacement keeps $ and \ in the value literal, so a value such as p$1 is
            // inserted as written rather than read as a group reference.
            qry = qry.replaceAll(replace, Matcher.quoteReplacement(value));
        }

        return qry;
    }

}
