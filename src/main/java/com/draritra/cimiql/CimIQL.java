/*
 * Runs CIM statements against one server. A statement is a dot-separated path:
 *   CIM_ComputerSystem[Name='host1'].CIM_Processor.DeviceID
 * The first class is enumerated (EnumerateInstances); every later class is reached through the
 * Associators of each instance found so far (ResultClass = that class); a step may filter its
 * instances with [Property='value', ...] (case-insensitive; an array matches if it holds the
 * value). A last element without an underscore is a property name and selects that property.
 * The credentials are tried in turn until the server accepts one; each attempt is reported to the
 * collection's handler. When the namespace is "interop", the configured interop namespaces are
 * tried until one exists. A statement that fails keeps its error in its result; only when every
 * statement fails is the query as a whole failed.
 */
package com.draritra.cimiql;

import com.draritra.cimiql.connection.CimCredentialCollection;
import com.draritra.cimiql.connection.ICimCredential;
import com.draritra.cimiql.log.CimLog;
import com.draritra.cimiql.result.CimInstance;
import com.draritra.cimiql.result.CimResult;
import com.draritra.cimiql.result.CimResultList;
import com.draritra.cimiql.wbem.WbemClient;
import com.draritra.cimiql.wbem.WbemConnectionParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CimIQL {
    private static final String INVALID_NAMESPACE = "CIM error 3:";

    private final WbemConnectionParameters fParams;

    public CimIQL(WbemConnectionParameters params) {
        fParams = params;
    }

    public CimResultList query(String[] statements, String[] names) throws CimException {
        List<Statement> parsed = new ArrayList<Statement>();
        for (int i = 0; i < statements.length; i++)
            parsed.add(new Statement(statements[i].trim(), names != null && i < names.length ? names[i].trim() : null));

        CimCredentialCollection credentials = fParams.getCredentials();
        if (credentials == null || credentials.getCredentials().isEmpty())
            throw new CimException("No CIM credentials available for " + fParams.getHostname());

        CimException last = null;
        for (ICimCredential credential : credentials.getCredentials()) {
            WbemClient client = new WbemClient(fParams, credential);
            try {
                List<String> namespaces = isInterop(fParams.getNamespace()) ? listOf(fParams.getInteropNamespaces())
                        : Collections.singletonList(fParams.getNamespace());
                CimResult first = null;
                String namespace = null;
                for (String ns : namespaces) {
                    first = run(client, ns, parsed.get(0));
                    namespace = ns;
                    if (first.getError() == null || !first.getError().startsWith(INVALID_NAMESPACE))
                        break;
                }
                credentials.reportLoginResult(credential, true);
                return runRest(client, namespace, parsed, first);
            } catch (WbemClient.AuthenticationException e) {
                CimLog.debug(e.getMessage());
                credentials.reportLoginResult(credential, false);
                last = e;
            } finally {
                client.close();
            }
        }
        throw last;
    }

    private CimResultList runRest(WbemClient client, String namespace, List<Statement> statements, CimResult first) throws CimException {
        CimResultList results = new CimResultList();
        results.getList().add(first);
        for (int i = 1; i < statements.size(); i++)
            results.getList().add(run(client, namespace, statements.get(i)));
        for (CimResult r : results.getList())
            if (r.getError() == null)
                return results;
        throw new CimException(first.getError());
    }

    /** Runs one statement; a CIM failure other than authentication becomes the result's error. */
    private CimResult run(WbemClient client, String namespace, Statement statement) throws WbemClient.AuthenticationException {
        CimResult result = new CimResult(statement.fName, statement.fText, statement.fProperty);
        try {
            if (statement.fError != null)
                throw new CimException(statement.fError);
            List<CimInstance> current = null;
            for (Step step : statement.fSteps) {
                List<CimInstance> next = new ArrayList<CimInstance>();
                if (current == null) {
                    next.addAll(client.enumerateInstances(namespace, step.fClassName));
                } else {
                    Map<String, CimInstance> unique = new LinkedHashMap<String, CimInstance>();
                    for (CimInstance instance : current)
                        if (instance.getInstanceNameXml() != null)
                            for (CimInstance a : client.associators(namespace, instance.getInstanceNameXml(), step.fClassName))
                                unique.put(a.getInstanceNameXml() == null ? String.valueOf(unique.size()) : a.getInstanceNameXml(), a);
                    next.addAll(unique.values());
                }
                current = step.filter(next);
            }
            result.getInstances().addAll(current);
        } catch (WbemClient.AuthenticationException e) {
            throw e;
        } catch (CimException e) {
            CimLog.warn("Statement failed: " + statement.fText + ": " + e.getMessage(), null);
            result.setError(e.getMessage());
        }
        return result;
    }

    private boolean isInterop(String namespace) {
        for (String ns : fParams.getInteropNamespaces())
            if (ns.equalsIgnoreCase(namespace))
                return true;
        return "interop".equalsIgnoreCase(namespace);
    }

    private static List<String> listOf(String[] values) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        return list;
    }

    /** A parsed statement; a syntax error is kept and reported as the statement's error. */
    private static final class Statement {
        final String fText;
        final String fName;
        final List<Step> fSteps = new ArrayList<Step>();
        String fProperty;
        String fError;

        Statement(String text, String name) {
            fText = text;
            fName = name;
            List<String> parts = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            int depth = 0;
            for (char c : text.toCharArray()) {
                if (quote != 0 && c == quote)
                    quote = 0;
                else if (quote == 0 && (c == '\'' || c == '"'))
                    quote = c;
                else if (quote == 0 && c == '[')
                    depth++;
                else if (quote == 0 && c == ']')
                    depth--;
                else if (quote == 0 && depth == 0 && c == '.') {
                    parts.add(sb.toString().trim());
                    sb.setLength(0);
                    continue;
                }
                sb.append(c);
            }
            parts.add(sb.toString().trim());
            if (parts.size() > 1 && parts.get(parts.size() - 1).matches("\\w+") && !parts.get(parts.size() - 1).contains("_"))
                fProperty = parts.remove(parts.size() - 1);
            try {
                for (String part : parts)
                    fSteps.add(new Step(part));
            } catch (IllegalArgumentException e) {
                fError = "Syntax error in statement '" + text + "': " + e.getMessage();
            }
        }
    }

    /** One class of a statement with its optional filter. */
    private static final class Step {
        final String fClassName;
        final Map<String, String> fFilter = new LinkedHashMap<String, String>();

        Step(String text) {
            int bracket = text.indexOf('[');
            fClassName = (bracket < 0 ? text : text.substring(0, bracket)).trim();
            if (!fClassName.matches("\\w+"))
                throw new IllegalArgumentException("invalid class name '" + fClassName + "'");
            if (bracket < 0)
                return;
            if (!text.endsWith("]"))
                throw new IllegalArgumentException("missing ] in '" + text + "'");
            String body = text.substring(bracket + 1, text.length() - 1);
            for (String cond : body.split(",(?=(?:[^'\"]*['\"][^'\"]*['\"])*[^'\"]*$)")) {
                int eq = cond.indexOf('=');
                if (eq <= 0)
                    throw new IllegalArgumentException("invalid condition '" + cond + "'");
                String value = cond.substring(eq + 1).trim();
                if (value.length() >= 2 && (value.charAt(0) == '\'' || value.charAt(0) == '"') && value.charAt(value.length() - 1) == value.charAt(0))
                    value = value.substring(1, value.length() - 1);
                fFilter.put(cond.substring(0, eq).trim(), value);
            }
        }

        List<CimInstance> filter(List<CimInstance> instances) {
            if (fFilter.isEmpty())
                return instances;
            List<CimInstance> kept = new ArrayList<CimInstance>();
            for (CimInstance instance : instances) {
                boolean match = true;
                for (Map.Entry<String, String> cond : fFilter.entrySet())
                    match &= matches(instance, cond.getKey(), cond.getValue());
                if (match)
                    kept.add(instance);
            }
            return kept;
        }

        private static boolean matches(CimInstance instance, String property, String value) {
            for (Map.Entry<String, Object> p : instance.getProperties().entrySet()) {
                if (!p.getKey().equalsIgnoreCase(property))
                    continue;
                if (p.getValue() instanceof List) {
                    for (Object v : (List<?>) p.getValue())
                        if (value.equalsIgnoreCase(String.valueOf(v)))
                            return true;
                    return false;
                }
                return p.getValue() != null && value.equalsIgnoreCase(p.getValue().toString());
            }
            return false;
        }
    }
}
