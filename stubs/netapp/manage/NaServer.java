/*
 * Stand-in for the storage vendor's manageability SDK (not served by any registry): a connection
 * to one storage host's XML API. invokeElem posts the request element, wrapped in a <netapp>
 * envelope, to the host's XML API servlet over HTTP or HTTPS with basic authentication, and
 * returns the <results> element of the answer (its "status" attribute is "passed" on success).
 */
package netapp.manage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NaServer {

	public static final int TRANSPORT_TYPE_HTTP = 1;
	public static final int TRANSPORT_TYPE_HTTPS = 2;
	static final String SERVLET_PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";

	private final String fHost;
	private int fTransportType = TRANSPORT_TYPE_HTTP;
	private int fPort = 80;
	private String fUser;
	private String fPassword;
	private int fMajorVersion = 1;
	private int fMinorVersion = 0;

	public NaServer(String host) throws UnknownHostException {
		InetAddress.getByName(host);
		fHost = host;
	}

	public void setTransportType(int transportType) {
		fTransportType = transportType;
	}

	public int getTransportType() {
		return fTransportType;
	}

	public void setAdminUser(String user, String password) {
		fUser = user;
		fPassword = password;
	}

	public void setPort(int port) {
		fPort = port;
	}

	public void setApiVersion(int major, int minor) {
		fMajorVersion = major;
		fMinorVersion = minor;
	}

	public NaElement invokeElem(NaElement request) throws Exception {
		String scheme = fTransportType == TRANSPORT_TYPE_HTTPS ? "https" : "http";
		HttpURLConnection conn = (HttpURLConnection) new URL(scheme, fHost, fPort, SERVLET_PATH).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		if (fUser != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((fUser + ":" + fPassword).getBytes(StandardCharsets.UTF_8)));
		String body = "<?xml version='1.0' encoding='utf-8'?><netapp version='" + fMajorVersion + "." + fMinorVersion + "'>" + request.toXml() + "</netapp>";
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
			throw new Exception("Server returned HTTP status " + status + " for " + request.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream is = conn.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;)
				bytes.write(buf, 0, n);
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(bytes.toByteArray())).getDocumentElement();
		NodeList results = root.getElementsByTagName("results");
		if (results.getLength() == 0)
			throw new Exception("No results in the answer to " + request.getName());
		return NaElement.fromXml((Element) results.item(0));
	}
}
