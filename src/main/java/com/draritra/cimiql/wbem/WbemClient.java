/*
 * CIM-XML over HTTP (DMTF DSP0200/DSP0201) client for one server and one credential: posts
 * EnumerateInstances and Associators requests and parses the instances out of the responses.
 * Every exchange is logged as a transaction. Requests are retried on I/O errors, paced (a pause of
 * the request interval after every batch of requests) and limited per host to the configured
 * number of concurrent connections. CIM servers normally use self-signed certificates, so HTTPS
 * accepts any server certificate.
 */
package com.draritra.cimiql.wbem;

import com.draritra.cimiql.CimException;
import com.draritra.cimiql.connection.ICimCredential;
import com.draritra.cimiql.log.CimLog;
import com.draritra.cimiql.log.transaction.Transaction;
import com.draritra.cimiql.result.CimInstance;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WbemClient implements Closeable {
    private static final Map<String, Semaphore> HOST_LIMITS = new HashMap<String, Semaphore>();
    private static final AtomicInteger MESSAGE_ID = new AtomicInteger(1000);

    /** The server refused the credential. */
    public static class AuthenticationException extends CimException {
        private static final long serialVersionUID = 1L;

        AuthenticationException(String message) {
            super(message);
        }
    }

    private final WbemConnectionParameters fParams;
    private final ICimCredential fCredential;
    private final CloseableHttpClient fHttp;
    private final String fUrl;
    private int fRequests;

    public WbemClient(WbemConnectionParameters params, ICimCredential credential) throws CimException {
        fParams = params;
        fCredential = credential;
        fUrl = params.getSchema().name().toLowerCase() + "://" + params.getHostname() + ":" + params.getPort() + "/cimom";
        RequestConfig config = RequestConfig.custom().setConnectTimeout(params.getConnectionTimeout())
                .setSocketTimeout(params.getSocketTimeout()).build();
        try {
            fHttp = HttpClients.custom().setDefaultRequestConfig(config)
                    .setSSLContext(SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        } catch (GeneralSecurityException e) {
            throw new CimException(e);
        }
    }

    public List<CimInstance> enumerateInstances(String namespace, String className) throws CimException {
        return call(namespace, "EnumerateInstances", "<IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"" + esc(className)
                + "\"/></IPARAMVALUE><IPARAMVALUE NAME=\"DeepInheritance\"><VALUE>TRUE</VALUE></IPARAMVALUE>");
    }

    /** Instances of resultClass associated with the instance named by instanceNameXml. */
    public List<CimInstance> associators(String namespace, String instanceNameXml, String resultClass) throws CimException {
        return call(namespace, "Associators", "<IPARAMVALUE NAME=\"ObjectName\">" + instanceNameXml
                + "</IPARAMVALUE><IPARAMVALUE NAME=\"ResultClass\"><CLASSNAME NAME=\"" + esc(resultClass) + "\"/></IPARAMVALUE>");
    }

    private List<CimInstance> call(String namespace, String method, String params) throws CimException {
        StringBuilder ns = new StringBuilder();
        for (String part : namespace.split("/"))
            if (!part.isEmpty())
                ns.append("<NAMESPACE NAME=\"").append(esc(part)).append("\"/>");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\""
                + MESSAGE_ID.incrementAndGet() + "\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"" + method
                + "\"><LOCALNAMESPACEPATH>" + ns + "</LOCALNAMESPACEPATH>" + params + "</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
        return parse(post(namespace, method, body));
    }

    private String post(String namespace, String method, String body) throws CimException {
        pace();
        Semaphore limit = hostLimit();
        Transaction t = new Transaction(method, fUrl, namespace, fCredential.getUsername(), body);
        try {
            if (limit != null)
                limit.acquire();
            for (int attempt = 0; ; attempt++) {
                HttpPost post = new HttpPost(fUrl);
                post.setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
                post.setHeader("CIMOperation", "MethodCall");
                post.setHeader("CIMMethod", method);
                post.setHeader("CIMObject", URLEncoder.encode(namespace, "UTF-8"));
                String auth = fCredential.getUsername() + ":" + fCredential.getPassword();
                post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
                post.setEntity(new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8)));
                try (CloseableHttpResponse response = fHttp.execute(post)) {
                    int status = response.getStatusLine().getStatusCode();
                    String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    t.complete(status, text);
                    CimLog.transaction(t);
                    if (status == 401 || status == 403)
                        throw new AuthenticationException("Authentication failed for user " + fCredential.getUsername());
                    if (status != 200) {
                        Object error = response.getFirstHeader("CIMError");
                        throw new CimException("HTTP " + status + " from " + fUrl + (error == null ? "" : " (" + error + ")"));
                    }
                    return text;
                } catch (IOException e) {
                    if (attempt >= fParams.getConnectionRetries())
                        throw new CimException("Cannot reach " + fUrl + ": " + e.getMessage(), e);
                    CimLog.warn("Retrying " + method + " on " + fUrl + " after: " + e.getMessage(), null);
                }
            }
        } catch (InterruptedException e) {
            limit = null;
            Thread.currentThread().interrupt();
            throw new CimException("Interrupted", e);
        } catch (IOException e) {
            throw new CimException(e);
        } finally {
            if (limit != null)
                limit.release();
        }
    }

    private void pace() throws CimException {
        if (fRequests > 0 && fParams.getRequestInterval() > 0 && fRequests % fParams.getMaxRequestsPerBatch() == 0) {
            try {
                Thread.sleep(fParams.getRequestInterval());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CimException("Interrupted", e);
            }
        }
        fRequests++;
    }

    private Semaphore hostLimit() {
        if (fParams.getHostConnectionLimit() <= 0)
            return null;
        synchronized (HOST_LIMITS) {
            Semaphore s = HOST_LIMITS.get(fParams.getHostname());
            if (s == null) {
                s = new Semaphore(fParams.getHostConnectionLimit());
                HOST_LIMITS.put(fParams.getHostname(), s);
            }
            return s;
        }
    }

    private static List<CimInstance> parse(String xml) throws CimException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new CimException("Invalid CIM-XML response: " + e.getMessage(), e);
        }
        NodeList errors = doc.getElementsByTagName("ERROR");
        if (errors.getLength() > 0) {
            Element e = (Element) errors.item(0);
            throw new CimException("CIM error " + e.getAttribute("CODE") + ": " + e.getAttribute("DESCRIPTION"));
        }
        List<CimInstance> list = new ArrayList<CimInstance>();
        NodeList instances = doc.getElementsByTagName("INSTANCE");
        for (int i = 0; i < instances.getLength(); i++) {
            Element instance = (Element) instances.item(i);
            Element name = child((Element) instance.getParentNode(), "INSTANCENAME");
            if (name == null) {
                Element path = child((Element) instance.getParentNode(), "INSTANCEPATH");
                name = path == null ? null : child(path, "INSTANCENAME");
            }
            CimInstance result = new CimInstance(instance.getAttribute("CLASSNAME"), name == null ? null : serialize(name));
            for (Node n = instance.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element))
                    continue;
                Element p = (Element) n;
                Object value = null;
                if ("PROPERTY".equals(p.getTagName())) {
                    Element v = child(p, "VALUE");
                    value = v == null ? null : v.getTextContent();
                } else if ("PROPERTY.ARRAY".equals(p.getTagName())) {
                    Element array = child(p, "VALUE.ARRAY");
                    if (array != null) {
                        List<String> values = new ArrayList<String>();
                        for (Node v = array.getFirstChild(); v != null; v = v.getNextSibling())
                            if (v instanceof Element)
                                values.add(v.getTextContent());
                        value = values;
                    }
                } else if ("PROPERTY.REFERENCE".equals(p.getTagName())) {
                    Element ref = child(p, "VALUE.REFERENCE");
                    value = ref == null ? null : referenceText(ref);
                } else {
                    continue;
                }
                result.getProperties().put(p.getAttribute("NAME"), value);
            }
            list.add(result);
        }
        return list;
    }

    /** A reference as "Class.Key1="v1",Key2="v2"". */
    private static String referenceText(Element ref) {
        NodeList names = ref.getElementsByTagName("INSTANCENAME");
        if (names.getLength() == 0)
            return ref.getTextContent().trim();
        Element name = (Element) names.item(0);
        StringBuilder sb = new StringBuilder(name.getAttribute("CLASSNAME"));
        NodeList keys = name.getElementsByTagName("KEYBINDING");
        for (int i = 0; i < keys.getLength(); i++) {
            Element k = (Element) keys.item(i);
            sb.append(i == 0 ? '.' : ',').append(k.getAttribute("NAME")).append("=\"").append(k.getTextContent().trim()).append('"');
        }
        return sb.toString();
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(((Element) n).getTagName()))
                return (Element) n;
        return null;
    }

    private static String serialize(Element e) throws CimException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new CimException("Cannot serialize instance name: " + ex.getMessage(), ex);
        }
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeXml10(s);
    }

    @Override
    public void close() {
        try {
            fHttp.close();
        } catch (IOException e) {
            CimLog.debug("Closing HTTP client failed: " + e.getMessage());
        }
    }
}
