/*
 * Stand-in for a CIM server (WBEM, CIM-XML over HTTP) for the CIM probes: an HTTP server on
 * 127.0.0.1 that answers POST /cimom with the intrinsic methods EnumerateInstances and
 * Associators from the data files of a folder:
 *  - accounts: user:password lines, the HTTP basic credentials it accepts (others get 401);
 *  - <namespace>/<ClassName>: the instances of a class, separated by blank lines, one
 *    Property=Value a line; the first property is the key. A line ->OtherClass=keyvalue
 *    associates the instance with the instance of OtherClass that has that key (either side may
 *    say so).
 * A namespace without a folder answers CIM error 3 (invalid namespace), a class without a file
 * CIM error 5 (invalid class).
 *
 * Start: java -cp <classes and jars> cim.CimServerStandIn <port> <data folder>
 */
package cim;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CimServerStandIn {

	private final File fDir;
	private HttpServer fServer;

	public CimServerStandIn(File dir) {
		fDir = dir;
	}

	public static void main(String[] args) throws IOException {
		int port = new CimServerStandIn(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("CIM stand-in listening on http://127.0.0.1:" + port + "/cimom");
	}

	/** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		fServer.createContext("/cimom", this::handle);
		fServer.setExecutor(Executors.newCachedThreadPool());
		fServer.start();
		return fServer.getAddress().getPort();
	}

	public void stop() {
		fServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cimom\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
			Document req = parse(ex.getRequestBody());
			Element call = (Element) req.getElementsByTagName("IMETHODCALL").item(0);
			String method = call.getAttribute("NAME");
			StringBuilder ns = new StringBuilder();
			NodeList parts = call.getElementsByTagName("NAMESPACE");
			for (int i = 0; i < parts.getLength(); i++)
				ns.append(i > 0 ? "/" : "").append(((Element) parts.item(i)).getAttribute("NAME"));
			String body;
			try {
				body = "<IRETURNVALUE>" + answer(method, ns.toString(), call) + "</IRETURNVALUE>";
			} catch (CimError e) {
				body = "<ERROR CODE=\"" + e.fCode + "\" DESCRIPTION=\"" + esc(e.getMessage()) + "\"/>";
			}
			String id = ((Element) req.getElementsByTagName("MESSAGE").item(0)).getAttribute("ID");
			byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\""
					+ id + "\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP><IMETHODRESPONSE NAME=\"" + method + "\">" + body
					+ "</IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/xml; charset=\"utf-8\"");
			ex.getResponseHeaders().add("CIMOperation", "MethodResponse");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	private boolean authorized(String header) throws IOException {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String account = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		for (String line : read(new File(fDir, "accounts")).split("\r?\n"))
			if (line.equals(account))
				return true;
		return false;
	}

	static class CimError extends Exception {
		final int fCode;

		CimError(int code, String message) {
			super(message);
			fCode = code;
		}
	}

	private String answer(String method, String ns, Element call) throws CimError, IOException {
		File nsDir = new File(fDir, ns);
		if (ns.isEmpty() || !nsDir.isDirectory())
			throw new CimError(3, "Invalid namespace " + ns);
		StringBuilder sb = new StringBuilder();
		if (method.equals("EnumerateInstances")) {
			String cls = ((Element) call.getElementsByTagName("CLASSNAME").item(0)).getAttribute("NAME");
			for (Map<String, String> i : instances(nsDir, cls))
				sb.append("<VALUE.NAMEDINSTANCE>").append(name(cls, i)).append(instance(cls, i)).append("</VALUE.NAMEDINSTANCE>");
		} else if (method.equals("Associators")) {
			Element object = (Element) call.getElementsByTagName("INSTANCENAME").item(0);
			String cls = object.getAttribute("CLASSNAME");
			String key = object.getElementsByTagName("KEYVALUE").item(0).getTextContent();
			String result = null;
			NodeList params = call.getElementsByTagName("IPARAMVALUE");
			for (int i = 0; i < params.getLength(); i++)
				if (((Element) params.item(i)).getAttribute("NAME").equals("ResultClass"))
					result = ((Element) ((Element) params.item(i)).getElementsByTagName("CLASSNAME").item(0)).getAttribute("NAME");
			Map<String, String> source = null;
			for (Map<String, String> i : instances(nsDir, cls))
				if (key(i).equals(key))
					source = i;
			if (source == null)
				throw new CimError(6, "Not found: " + cls + " " + key);
			for (Map<String, String> i : instances(nsDir, result))
				if (key(i).equals(source.get("->" + result)) || key.equals(i.get("->" + cls)))
					sb.append("<VALUE.OBJECTWITHPATH><INSTANCEPATH><NAMESPACEPATH><HOST>127.0.0.1</HOST><LOCALNAMESPACEPATH>")
							.append(namespaces(ns))
							.append("</LOCALNAMESPACEPATH></NAMESPACEPATH>").append(name(result, i)).append("</INSTANCEPATH>")
							.append(instance(result, i)).append("</VALUE.OBJECTWITHPATH>");
		} else {
			throw new CimError(7, "Not supported: " + method);
		}
		return sb.toString();
	}

	private List<Map<String, String>> instances(File nsDir, String cls) throws CimError, IOException {
		File data = new File(nsDir, String.valueOf(cls));
		if (cls == null || !data.isFile())
			throw new CimError(5, "Invalid class " + cls);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String record : read(data).replace("\r", "").split("\n\\s*\n")) {
			Map<String, String> props = new LinkedHashMap<String, String>();
			for (String line : record.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0)
					props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			if (!props.isEmpty())
				list.add(props);
		}
		return list;
	}

	private static String key(Map<String, String> instance) {
		return instance.values().iterator().next();
	}

	private static String namespaces(String ns) {
		StringBuilder sb = new StringBuilder();
		for (String part : ns.split("/"))
			sb.append("<NAMESPACE NAME=\"").append(esc(part)).append("\"/>");
		return sb.toString();
	}

	private static String name(String cls, Map<String, String> instance) {
		String key = instance.keySet().iterator().next();
		return "<INSTANCENAME CLASSNAME=\"" + esc(cls) + "\"><KEYBINDING NAME=\"" + esc(key) + "\"><KEYVALUE VALUETYPE=\"string\">"
				+ esc(instance.get(key)) + "</KEYVALUE></KEYBINDING></INSTANCENAME>";
	}

	private static String instance(String cls, Map<String, String> instance) {
		StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(esc(cls)).append("\">");
		for (Map.Entry<String, String> p : instance.entrySet())
			if (!p.getKey().startsWith("->"))
				sb.append("<PROPERTY NAME=\"").append(esc(p.getKey())).append("\" TYPE=\"string\"><VALUE>")
						.append(esc(p.getValue())).append("</VALUE></PROPERTY>");
		return sb.append("</INSTANCE>").toString();
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(IOUtils.toByteArray(in)));
	}

	private static String read(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
