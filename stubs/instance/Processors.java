/*
 * Part of the instance stand-in (see InstanceStandIn): the SOAP processors that the agent calls
 * as <name>.do?SOAP with an m:execute element of parameters. Each answer is a <result> element
 * computed from the stand-in's tables:
 *  - InstanceInfo: the instance's identity, from sys_properties rows named instance_name,
 *    build_date, build_tag, instance_id, node_id, install_name, mid_buildstamp, system_id
 *    (empty when absent) and the address it listens on;
 *  - MIDServerCheck: basic auth is on and strict security off unless sys_properties says
 *    otherwise (glide.basicauth.required.soap, glide.soap.strict_security); the stand-in's one
 *    user holds every role, so none is missing;
 *  - SOAPAccessChecker: every operation allowed on a table that exists;
 *  - MIDFileSyncSnapshot: the rows of the table the requested type names (name, sys_id as id,
 *    sys_updated_on in epoch milliseconds as time, checksum), in one root directory; a name
 *    with '/' is a path, its file listed inside nested dir elements, one per folder;
 *  - MIDServerFileProvider: open and read of a sys_attachment row, or else of a row of the
 *    requested table, whose data field holds the file's bytes in base64, sent in chunks;
 *  - MIDFieldForFileProvider: one field of one row, HTML-escaped, with its sys_updated_on in
 *    milliseconds;
 *  - MIDAssignedPackages: the url of each mid_package row, or an error when there is none;
 *  - GetMIDInfo: UpdateQueueFromProcessingToReady sets the agent's processing output rows back
 *    to ready; GetCloudServiceAccountInfo lists cloud_service_account rows; GetIsAgentValid tells
 *    whether an ecc_agent row has that sys_id and was not refused validation; GetCredentials lists
 *    the discovery_credentials rows (fields as child elements); any other purpose answers an empty result;
 *  - MIDIssueLogger: stores the issue in ecc_agent_issue.
 */
package instance;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Processors {

	private static final int CHUNK = 64 * 1024;

	private final InstanceStandIn fServer;

	Processors(InstanceStandIn server) {
		fServer = server;
	}

	String execute(String name, Map<String, String> p) {
		switch (name) {
		case "InstanceInfo":
			StringBuilder info = new StringBuilder("<result>");
			for (String f : new String[] { "instance_name", "build_date", "build_tag", "instance_id", "node_id",
					"install_name", "mid_buildstamp", "system_id" })
				info.append(tag(f, property(f, "")));
			return info.append(tag("instance_ip", "127.0.0.1")).append("</result>").toString();
		case "MIDServerCheck":
			return "<result>" + tag("strict", property("glide.soap.strict_security", "false"))
					+ tag("basicauth", property("glide.basicauth.required.soap", "true")) + "<missing/></result>";
		case "SOAPAccessChecker":
			return "<result><table name=\"" + InstanceStandIn.escape(p.get("table"))
					+ "\" read=\"true\" write=\"true\" create=\"true\" delete=\"true\"/></result>";
		case "MIDFileSyncSnapshot":
			Dir root = new Dir();
			for (Map<String, String> f : fServer.query(p.get("type"), "")) {
				String[] path = value(f, "name").split("/");
				Dir dir = root;
				for (int i = 0; i < path.length - 1; i++)
					dir = dir.fDirs.computeIfAbsent(path[i], k -> new Dir());
				dir.fFiles.append("<file name=\"").append(InstanceStandIn.escape(path[path.length - 1])).append("\" id=\"")
						.append(f.get("sys_id")).append("\" time=\"").append(millis(f))
						.append("\" useAttachment=\"").append(p.get("attachments")).append("\" checksum=\"")
						.append(value(f, "checksum")).append("\"/>");
			}
			return "<result code=\"OK\">" + root.xml("") + "</result>";
		case "MIDServerFileProvider":
			return fileProvider(p);
		case "MIDFieldForFileProvider":
			List<Map<String, String>> rows = fServer.query(p.get("table"), "sys_id=" + p.get("sys_id"));
			if (rows.isEmpty())
				return "<result code=\"NOT_FOUND\"/>";
			return "<result code=\"OK\">" + tag("field_value", InstanceStandIn.escape(value(rows.get(0), p.get("field"))))
					+ tag("updated_time", millis(rows.get(0))) + "</result>";
		case "MIDAssignedPackages":
			List<Map<String, String>> packages = fServer.query("mid_package", "");
			if (packages.isEmpty())
				return "<result>" + tag("error", "No packages are assigned to this MID server") + "</result>";
			StringBuilder pk = new StringBuilder("<result>");
			for (Map<String, String> row : packages)
				pk.append("<midPackage>").append(tag("url", row.get("url"))).append("</midPackage>");
			return pk.append("</result>").toString();
		case "GetMIDInfo":
			return midInfo(p);
		case "MIDIssueLogger":
			fServer.insert("ecc_agent_issue", p);
			return "<result/>";
		default:
			return "<result/>";
		}
	}

	/** One folder of a file sync snapshot: its files' elements and its subfolders by name. */
	private static class Dir {
		final StringBuilder fFiles = new StringBuilder();
		final Map<String, Dir> fDirs = new LinkedHashMap<>();

		String xml(String name) {
			StringBuilder dir = new StringBuilder("<dir name=\"").append(InstanceStandIn.escape(name)).append("\">").append(fFiles);
			fDirs.forEach((n, d) -> dir.append(d.xml(n)));
			return dir.append("</dir>").toString();
		}
	}

	private String midInfo(Map<String, String> p) {
		String purpose = value(p, "purpose");
		String agent = value(p, "agent");
		if (purpose.equals("UpdateQueueFromProcessingToReady")) {
			for (Map<String, String> row : fServer.query("ecc_queue", "agent=" + agent + "^queue=output^state=processing"))
				fServer.update("ecc_queue", row.get("sys_id"), "state", "ready");
			return "<result/>";
		}
		if (purpose.equals("GetCloudServiceAccountInfo"))
			return "<result>" + rows("cloudServiceAccounts", "cloudServiceAccount", "cloud_service_account", true) + "</result>";
		if (purpose.equals("GetIsAgentValid"))
			return "<result>" + tag("ecc_agent_valid", String.valueOf(!fServer.query("ecc_agent",
					"sys_id=" + agent + "^validated!=validation_failed").isEmpty())) + "</result>";
		if (purpose.equals("GetCredentials"))
			return "<result>" + rows("credentials", "credential", "discovery_credentials", false) + "</result>";
		return "<result/>";
	}

	/** Each row as one element, its fields as attributes or (credentials) as child elements. */
	private String rows(String list, String element, String table, boolean attributes) {
		StringBuilder sb = new StringBuilder("<").append(list).append('>');
		for (Map<String, String> row : fServer.query(table, "")) {
			sb.append('<').append(element).append(attributes ? "" : ">");
			for (Map.Entry<String, String> f : row.entrySet())
				sb.append(attributes ? " " + f.getKey() + "=\"" + InstanceStandIn.escape(f.getValue()) + '"'
						: tag(f.getKey(), f.getValue()));
			sb.append(attributes ? "/>" : "</" + element + ">");
		}
		return sb.append("</").append(list).append('>').toString();
	}

	private String fileProvider(Map<String, String> p) {
		// The file is a sys_attachment row, or a row of the named table that holds its own data.
		List<Map<String, String>> rows = fServer.query("sys_attachment", "sys_id=" + p.get("attachment_id"));
		if (rows.isEmpty() && !value(p, "table").isEmpty())
			rows = fServer.query(p.get("table"), "sys_id=" + p.get("attachment_id"));
		if (rows.isEmpty())
			return "<result code=\"NOT_FOUND\"/>";
		byte[] data = Base64.getDecoder().decode(value(rows.get(0), "data"));
		if ("open".equals(p.get("operation")))
			return "<result code=\"OK\">" + tag("compressed", "false") + tag("size_bytes", String.valueOf(data.length))
					+ tag("created_time", millis(rows.get(0))) + "</result>";
		int sequence = Integer.parseInt(value(p, "sequence").isEmpty() ? "0" : p.get("sequence"));
		int max = Integer.parseInt(value(p, "max_chunks").isEmpty() ? "1" : p.get("max_chunks"));
		int from = sequence * CHUNK;
		if (from >= data.length)
			return "<result code=\"EOF\"/>";
		StringBuilder sb = new StringBuilder("<result code=\"OK\">");
		for (int i = 0; i < max && from < data.length; i++, from += CHUNK) {
			byte[] chunk = java.util.Arrays.copyOfRange(data, from, Math.min(data.length, from + CHUNK));
			sb.append("<chunk>").append(tag("data", Base64.getEncoder().encodeToString(chunk))).append("</chunk>");
		}
		return sb.append("</result>").toString();
	}

	/** A row's sys_updated_on (GMT) in epoch milliseconds, the form the agent compares file times in. */
	private static String millis(Map<String, String> row) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		try {
			return String.valueOf(f.parse(row.get("sys_updated_on")).getTime());
		} catch (java.text.ParseException e) {
			return "0";
		}
	}

	private String property(String name, String dflt) {
		List<Map<String, String>> rows = fServer.query("sys_properties", "name=" + name);
		return rows.isEmpty() ? dflt : value(rows.get(0), "value");
	}

	private static String value(Map<String, String> row, String field) {
		String v = row.get(field);
		return v == null ? "" : v;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + InstanceStandIn.escape(value) + "</" + name + ">";
	}
}
