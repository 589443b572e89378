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
 *  - MIDFileSyncSnapshot: the mid_sync_file rows of the requested type (name, sys_id as id,
 *    sys_updated_on as time, checksum), in one directory;
 *  - MIDServerFileProvider: open and read of a sys_attachment row, whose data field holds the
 *    file's bytes in base64, sent in chunks;
 *  - MIDFieldForFileProvider: one field of one row;
 *  - MIDAssignedPackages: the url of each mid_package row, or an error when there is none;
 *  - GetMIDInfo: UpdateQueueFromProcessingToReady sets the agent's processing output rows back
 *    to ready; GetCloudServiceAccountInfo lists cloud_service_account rows; GetIsAgentValid tells
 *    whether an ecc_agent row has that sys_id and was not refused validation; GetCredentials lists
 *    the discovery_credentials rows (fields as child elements); any other purpose answers an empty result;
 *  - MIDIssueLogger: stores the issue in ecc_agent_issue.
 */
package instance;

import java.util.Base64;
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
			StringBuilder dir = new StringBuilder("<result code=\"OK\"><dir name=\"\">");
			for (Map<String, String> f : fServer.query("mid_sync_file", "type=" + p.get("type")))
				dir.append("<file name=\"").append(InstanceStandIn.escape(f.get("name"))).append("\" id=\"")
						.append(f.get("sys_id")).append("\" time=\"").append(f.get("sys_updated_on"))
						.append("\" useAttachment=\"").append(p.get("attachments")).append("\" checksum=\"")
						.append(value(f, "checksum")).append("\"/>");
			return dir.append("</dir></result>").toString();
		case "MIDServerFileProvider":
			return fileProvider(p);
		case "MIDFieldForFileProvider":
			List<Map<String, String>> rows = fServer.query(p.get("table"), "sys_id=" + p.get("sys_id"));
			if (rows.isEmpty())
				return "<result code=\"NOT_FOUND\"/>";
			return "<result code=\"OK\">" + tag("field_value", value(rows.get(0), p.get("field"))) + "</result>";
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

	private String midInfo(Map<String, String> p) {
		String purpose = value(p, "purpose");
		String agent = value(p, "agent");
		if (purpose.equals("UpdateQueueFromProcessingToReady")) {
			for (Map<String, String> row : fServer.query("ecc_queue", "agent=" + agent + "^queue=output^state=processing"))
				fServer.update("ecc_queue", row.get("sys_id"), "state", "ready");
			return "<result/>";
		}
		if (purpose.equals("GetCloudServiceAccountInfo"))
			return "<result>" + rows("cloudServiceAccounts", "cloudServiceAccount", "cloud_service_account", false) + "</result>";
		if (purpose.equals("GetIsAgentValid"))
			return "<result>" + tag("ecc_agent_valid", String.valueOf(!fServer.query("ecc_agent",
					"sys_id=" + agent + "^validated!=validation_failed").isEmpty())) + "</result>";
		if (purpose.equals("GetCredentials"))
			return "<result>" + rows("credentials", "credential", "discovery_credentials", true) + "</result>";
		return "<result/>";
	}

	/** The rows of a table as child elements whose attributes (or child elements) are the row's fields. */
	private String rows(String list, String element, String table, boolean children) {
		StringBuilder sb = new StringBuilder("<").append(list).append('>');
		for (Map<String, String> row : fServer.query(table, "")) {
			sb.append('<').append(element).append(children ? ">" : "");
			for (Map.Entry<String, String> f : row.entrySet())
				sb.append(children ? tag(f.getKey(), f.getValue())
						: " " + f.getKey() + "=\"" + InstanceStandIn.escape(f.getValue()) + '"');
			sb.append(children ? "</" + element + ">" : "/>");
		}
		return sb.append("</").append(list).append('>').toString();
	}

	private String fileProvider(Map<String, String> p) {
		List<Map<String, String>> rows = fServer.query(value(p, "table").isEmpty() ? "sys_attachment" : p.get("table"),
				"sys_id=" + p.get("attachment_id"));
		if (rows.isEmpty())
			return "<result code=\"NOT_FOUND\"/>";
		byte[] data = Base64.getDecoder().decode(value(rows.get(0), "data"));
		if ("open".equals(p.get("operation")))
			return "<result code=\"OK\">" + tag("compressed", "false") + tag("size_bytes", String.valueOf(data.length))
					+ tag("created_time", rows.get(0).get("sys_created_on")) + "</result>";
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
