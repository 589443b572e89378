/*
 * Stand-in for the central server ("the instance"), which commands the agents and is not rebuilt
 * here: one small HTTP server on 127.0.0.1 that lets the agent's own code run against it. It holds
 * in-memory tables and answers
 *  - the table-record protocol of com.glide.communications.RemoteGlideRecord: POST
 *    <table>.do?SOAP with an envelope whose body element is the operation (getRecords with
 *    __encoded_query and __limit, get, insert, update, deleteRecord) and whose children are the
 *    parameters;
 *  - the SOAP processors of the start path (<name>.do?SOAP, an m:execute element of parameters,
 *    answered with a <result> element), each computed from the tables;
 *  - a JSON table API, /api/now/table/<table>: GET with sysparm_query (an encoded query) lists
 *    rows, POST of a JSON object inserts one. A person uses it to queue an output message into
 *    ecc_queue and read the input rows back;
 *  - the pattern library API under /api/now/pattern_library/ (PatternLibraryApi);
 *  - the process-automation hub under /api/now/hub/ (plans of sys_flow_context rows; logs,
 *    metrics and stage changes kept as sys_flow_log rows);
 *  - POST sys_attachment.do?table_name=&table_sys_id=&file_name= stores the body as an attachment.
 * Encoded queries: terms joined by ^, ^OR for an OR with the previous term, operators = != >= <=
 * > < IN NOTIN STARTSWITH LIKE, ISEMPTY / ISNOTEMPTY and =NULL, ORDERBY<f> / ORDERBYDESC<f>.
 * An ecc_queue input row that answers an output message (response_to) marks that message processed.
 * Every request needs basic authentication with the user and password given at start.
 *
 * Start: java -cp <classes and jars> instance.InstanceStandIn <port> <user> <password>
 */
package instance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InstanceStandIn {

	/** Tables that exist from the start; any table a row is put into exists from then on. */
	private static final String[] TABLES = { "ecc_agent", "ecc_agent_router", "ecc_agent_property", "ecc_mi",
			"ecc_monitor", "ecc_mi_parameter", "ecc_mi_result", "ecc_queue", "ecc_event", "ecc_agent_script_include",
			"discovery_probes", "discovery_credentials", "sys_properties", "sys_attachment",
			"mid_package", "cloud_service_account", "ecc_agent_issue", "em_event" };

	private final Map<String, List<Map<String, String>>> fTables = new LinkedHashMap<String, List<Map<String, String>>>();
	private final String fUser;
	private final String fPassword;
	private HttpServer fServer;

	public InstanceStandIn(String user, String password) {
		fUser = user;
		fPassword = password;
		for (String t : TABLES)
			fTables.put(t, new ArrayList<Map<String, String>>());
	}

	public static void main(String[] args) throws IOException {
		InstanceStandIn s = new InstanceStandIn(args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("instance stand-in listening on http://127.0.0.1:" + port + "/");
	}

	/** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		fServer.createContext("/", this::handle);
		fServer.setExecutor(Executors.newCachedThreadPool());
		fServer.start();
		return fServer.getAddress().getPort();
	}

	public void stop() {
		fServer.stop(0);
	}

	// ---------------------------------------------------------------- tables

	public synchronized String insert(String table, Map<String, String> values) {
		Map<String, String> row = new LinkedHashMap<String, String>(values);
		String now = now();
		if (row.get("sys_id") == null || row.get("sys_id").isEmpty())
			row.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
		if (row.get("sys_created_on") == null || row.get("sys_created_on").isEmpty())
			row.put("sys_created_on", now);
		row.put("sys_updated_on", now);
		rows(table).add(row);
		if ("ecc_queue".equals(table) && "queue.processing".equals(row.get("topic")))
			applyProcessing(row.get("payload"));
		if ("ecc_queue".equals(table) && "input".equals(row.get("queue")))
			update(table, value(row, "response_to"), "state", "processed");
		return row.get("sys_id");
	}

	/**
	 * A queue.processing row sets each listed output message's state and its reason as
	 * error_string; a message already processed or in error keeps its state.
	 */
	private void applyProcessing(String payload) {
		Matcher m = Pattern.compile("<sys_id ([^>]*)>(\\w+)</sys_id>").matcher(payload == null ? "" : payload);
		while (m.find()) {
			Map<String, String> message = find("ecc_queue", m.group(2));
			if (message == null || "processed".equals(message.get("state")) || "error".equals(message.get("state")))
				continue;
			Matcher state = Pattern.compile("state=\"([^\"]*)\"").matcher(m.group(1));
			Matcher reason = Pattern.compile("reason=\"([^\"]*)\"").matcher(m.group(1));
			if (state.find())
				update("ecc_queue", m.group(2), "state", state.group(1));
			if (reason.find())
				update("ecc_queue", m.group(2), "error_string", reason.group(1));
		}
	}

	/** The rows matching an encoded query, in query order, as copies. */
	public synchronized List<Map<String, String>> query(String table, String encodedQuery) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<String[]> order = new ArrayList<String[]>();
		List<List<String>> clauses = parse(encodedQuery, order);
		for (Map<String, String> row : rows(table))
			if (matches(row, clauses))
				result.add(new LinkedHashMap<String, String>(row));
		for (int i = order.size() - 1; i >= 0; i--) {
			final String field = order.get(i)[0];
			final boolean desc = order.get(i)[1] != null;
			Comparator<Map<String, String>> c = Comparator.comparing(r -> value(r, field));
			Collections.sort(result, desc ? c.reversed() : c);
		}
		return result;
	}

	/** Removes a row; true when it existed. */
	public synchronized boolean delete(String table, String sysId) {
		return rows(table).remove(find(table, sysId));
	}

	private synchronized Map<String, String> find(String table, String sysId) {
		for (Map<String, String> row : rows(table))
			if (row.get("sys_id").equals(sysId))
				return row;
		return null;
	}

	private List<Map<String, String>> rows(String table) {
		List<Map<String, String>> rows = fTables.get(table);
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			fTables.put(table, rows);
		}
		return rows;
	}

	/** Splits the query into AND-ed clauses of OR-ed terms; ORDERBY terms go to order. */
	private static List<List<String>> parse(String q, List<String[]> order) {
		List<List<String>> clauses = new ArrayList<List<String>>();
		if (q == null || q.isEmpty())
			return clauses;
		for (String term : q.split("\\^")) {
			if (term.isEmpty() || term.equals("EQ"))
				continue;
			if (term.startsWith("ORDERBYDESC"))
				order.add(new String[] { term.substring(11), "desc" });
			else if (term.startsWith("ORDERBY"))
				order.add(new String[] { term.substring(7), null });
			else if (term.startsWith("OR") && !clauses.isEmpty())
				clauses.get(clauses.size() - 1).add(term.substring(2));
			else
				clauses.add(new ArrayList<String>(Collections.singletonList(term)));
		}
		return clauses;
	}

	private static boolean matches(Map<String, String> row, List<List<String>> clauses) {
		for (List<String> clause : clauses) {
			boolean any = false;
			for (String term : clause)
				any |= matches(row, term);
			if (!any)
				return false;
		}
		return true;
	}

	private static final Pattern TERM = Pattern.compile("([a-z0-9_.]+)(ISNOTEMPTY|ISEMPTY|NOTIN|IN|STARTSWITH|LIKE|!=|>=|<=|=|>|<)(.*)", Pattern.DOTALL);

	private static boolean matches(Map<String, String> row, String term) {
		Matcher m = TERM.matcher(term);
		if (!m.matches())
			return false;
		String v = value(row, m.group(1));
		String op = m.group(2);
		String arg = m.group(3);
		switch (op) {
		case "ISEMPTY":
			return v.isEmpty();
		case "ISNOTEMPTY":
			return !v.isEmpty();
		case "IN":
			return new HashSet<String>(java.util.Arrays.asList(arg.split(","))).contains(v);
		case "NOTIN":
			return !new HashSet<String>(java.util.Arrays.asList(arg.split(","))).contains(v);
		case "STARTSWITH":
			return v.startsWith(arg);
		case "LIKE":
			return v.contains(arg);
		case "=":
			return arg.equals("NULL") ? v.isEmpty() : v.equals(arg);
		case "!=":
			return arg.equals("NULL") ? !v.isEmpty() : !v.equals(arg);
		default:
			int c = v.compareTo(arg);
			return op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c < 0;
		}
	}

	private static String value(Map<String, String> row, String field) {
		String v = row.get(field);
		return v == null ? "" : v;
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"instance\"");
				send(ex, 401, "text/plain", "User Not Authenticated");
				return;
			}
			String path = ex.getRequestURI().getPath();
			byte[] body = read(ex.getRequestBody());
			if (path.startsWith("/api/now/table/"))
				tableApi(ex, path.substring("/api/now/table/".length()), body);
			else if (path.startsWith("/api/now/pattern_library/")) {
				String[] answer = new PatternLibraryApi(this).get(path.substring("/api/now/pattern_library/".length()));
				send(ex, answer == null ? 404 : 200, answer == null ? "text/plain" : answer[0], answer == null ? "No such resource: " + path : answer[1]);
			} else if (path.startsWith("/api/now/hub/"))
				hub(ex, path.substring("/api/now/hub/".length()), new String(body, StandardCharsets.UTF_8));
			else if (path.equals("/sys_attachment.do") && ex.getRequestMethod().equals("POST"))
				attach(ex, body);
			else if (path.endsWith(".do") && "SOAP".equals(ex.getRequestURI().getQuery()))
				soap(ex, path.substring(1, path.length() - 3), body);
			else
				send(ex, 404, "text/plain", "No such resource: " + path);
		} catch (Exception e) {
			send(ex, 500, "text/xml", fault(String.valueOf(e)));
		}
	}

	/**
	 * The process-automation hub: a plan (or subflow plan) is the plan field of its
	 * sys_flow_context row, answered 204 once the row's state is cancelled; a PUT stores the plan
	 * sent back; posted logs, metrics and stage changes become sys_flow_log rows.
	 */
	private void hub(HttpExchange ex, String resource, String body) throws IOException {
		String[] parts = resource.split("/");
		boolean plan = parts[0].equals("plan") || parts[0].equals("subflow");
		if (plan && parts.length == 2 && ex.getRequestMethod().equals("GET")) {
			Map<String, String> row = find("sys_flow_context", parts[1]);
			if (row == null)
				send(ex, 404, "text/plain", "No flow context " + parts[1]);
			else if ("cancelled".equals(row.get("state")))
				send(ex, 204, "text/plain", null);
			else
				send(ex, 200, "application/json", row.get("plan"));
		} else if (plan && parts.length == 2 && ex.getRequestMethod().equals("PUT")) {
			update("sys_flow_context", parts[1], "plan", body);
			send(ex, 200, "application/json", "{}");
		} else {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("resource", resource);
			row.put("content", body);
			send(ex, 201, "application/json", new JSONObject().put("sys_id", insert("sys_flow_log", row)).toString());
		}
	}

	/** Stores a posted file as a sys_attachment row (base64 data) of the record that the query names. */
	private void attach(HttpExchange ex, byte[] body) throws IOException {
		Map<String, String> row = queryParameters(ex);
		row.put("content_type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		row.put("data", Base64.getEncoder().encodeToString(body));
		send(ex, 201, "text/plain", insert("sys_attachment", row));
	}

	/** The request's query parameters, decoded, in their order. */
	private static Map<String, String> queryParameters(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return params;
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return pair.equals(fUser + ":" + fPassword);
	}

	private void tableApi(HttpExchange ex, String table, byte[] body) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (String k : in.keySet())
				values.put(k, String.valueOf(in.get(k)));
			String sysId = insert(table, values);
			send(ex, 201, "application/json", new JSONObject().put("result", new JSONObject(find(table, sysId))).toString());
			return;
		}
		String query = queryParameters(ex).get("sysparm_query");
		JSONArray rows = new JSONArray();
		for (Map<String, String> row : query(table, query == null ? "" : query))
			rows.put(new JSONObject(row));
		send(ex, 200, "application/json", new JSONObject().put("result", rows).toString(2));
	}

	private void soap(HttpExchange ex, String name, byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
		Element op = null;
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && local(n).equals("Body"))
				op = firstElement(n);
		if (op == null) {
			send(ex, 500, "text/xml", fault("No operation in the request"));
			return;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				params.put(local(n), n.getTextContent());
		String answer = local(op).equals("execute") ? new Processors(this).execute(name, params)
				: record(name, local(op), params);
		if (answer == null)
			send(ex, 500, "text/xml", fault("Invalid table " + name));
		else
			send(ex, 200, "text/xml", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ answer + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	/** One table-record operation; null when the table does not exist. */
	private synchronized String record(String table, String op, Map<String, String> params) {
		if (!fTables.containsKey(table) && !op.equals("insert"))
			return null;
		StringBuilder sb = new StringBuilder("<").append(op).append("Response>");
		if (op.equals("getRecords")) {
			List<Map<String, String>> rows = query(table, params.get("__encoded_query"));
			int limit = params.containsKey("__limit") ? Integer.parseInt(params.get("__limit")) : Integer.MAX_VALUE;
			for (Map<String, String> row : rows.subList(0, Math.min(limit, rows.size())))
				sb.append(fields("getRecordsResult", row));
		} else if (op.equals("get")) {
			Map<String, String> row = find(table, params.get("sys_id"));
			return row == null ? "<getResponse/>" : fields("getResponse", row);
		} else if (op.equals("insert")) {
			sb.append("<sys_id>").append(insert(table, params)).append("</sys_id>");
		} else if (op.equals("update")) {
			Map<String, String> row = find(table, params.get("sys_id"));
			if (row != null) {
				row.putAll(params);
				row.put("sys_updated_on", now());
			}
			sb.append("<sys_id>").append(row == null ? "" : row.get("sys_id")).append("</sys_id>");
		} else if (op.equals("deleteRecord")) {
			Map<String, String> row = find(table, params.get("sys_id"));
			rows(table).remove(row);
			sb.append("<count>").append(row == null ? 0 : 1).append("</count>");
		} else
			return null;
		return sb.append("</").append(op).append("Response>").toString();
	}

	static String fields(String element, Map<String, String> row) {
		StringBuilder sb = new StringBuilder("<").append(element).append('>');
		for (Map.Entry<String, String> f : row.entrySet())
			sb.append('<').append(f.getKey()).append('>').append(escape(f.getValue())).append("</").append(f.getKey()).append('>');
		return sb.append("</").append(element).append('>').toString();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String fault(String message) {
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
				+ "<faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(message)
				+ "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String local(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public synchronized void update(String table, String sysId, String field, String value) {
		Map<String, String> row = find(table, sysId);
		if (row != null)
			row.put(field, value);
	}
}
