/*
 * The instance stand-in's pattern library API, GET /api/now/pattern_library/<resource>, answered
 * from the stand-in's tables: CI types are sys_db_object rows (name, label, super_class) with
 * their sys_dictionary attributes (name = table, element, column_label); pattern extensions are
 * sa_pattern_extension rows (pattern, extension); disabled libraries are sa_pattern rows with
 * active=false by category (application, device_info); uploaded files are sa_uploaded_file rows
 * (name, content); custom operations and custom parsing strategies are sa_custom_operation and
 * sa_custom_parsing_strategy rows (name, script), each answered as a JSON array of its rows; CMDB
 * metadata rules are cmdb_metadata_rule rows, answered as {"rules": [rows]}. Other resources are
 * answered 404.
 */
package instance;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PatternLibraryApi {

	private final InstanceStandIn fInstance;

	PatternLibraryApi(InstanceStandIn instance) {
		fInstance = instance;
	}

	/** The body of a resource as {content type, body}; null for an unknown resource. */
	String[] get(String resource) {
		String[] parts = resource.split("/", 2);
		switch (parts[0]) {
		case "GetCITypes":
			StringBuilder sb = new StringBuilder("<ci_types>");
			for (Map<String, String> t : fInstance.query("sys_db_object", "ORDERBYname")) {
				sb.append("<ci_type id=\"").append(attr(t.get("sys_id"))).append("\" name=\"").append(attr(t.get("name")))
						.append("\" label=\"").append(attr(t.get("label"))).append("\" parent=\"").append(attr(t.get("super_class"))).append("\">");
				for (Map<String, String> a : fInstance.query("sys_dictionary", "name=" + t.get("name")))
					sb.append("<attribute name=\"").append(attr(a.get("element"))).append("\" label=\"").append(attr(a.get("column_label"))).append("\"/>");
				sb.append("</ci_type>");
			}
			return new String[] { "application/xml", sb.append("</ci_types>").toString() };
		case "GetNonCITypeAttributes":
			JSONObject tables = new JSONObject();
			for (String table : parts.length > 1 ? parts[1].split(",") : new String[0])
				tables.put(table, column(fInstance.query("sys_dictionary", "name=" + table), "element").toString());
			return new String[] { "application/json", tables.toString() };
		case "GetPatternExtensions":
			JSONObject ext = new JSONObject();
			for (Map<String, String> e : fInstance.query("sa_pattern_extension", "ORDERBYextension"))
				ext.append(e.get("pattern"), e.get("extension"));
			return new String[] { "application/json", ext.toString() };
		case "GetDisabledApplLibs":
			return new String[] { "application/json", column(fInstance.query("sa_pattern", "active=false^category=application"), "name").toString() };
		case "GetDisabledDeviceInfoLibs":
			return new String[] { "application/json", column(fInstance.query("sa_pattern", "active=false^category=device_info"), "name").toString() };
		case "GetAllUploadedFiles":
			StringBuilder files = new StringBuilder("<files>");
			for (Map<String, String> f : fInstance.query("sa_uploaded_file", "ORDERBYname"))
				files.append("<file name=\"").append(attr(f.get("name"))).append("\">").append(InstanceStandIn.escape(f.get("content"))).append("</file>");
			return new String[] { "application/xml", files.append("</files>").toString() };
		case "GetCustomOperations":
			return new String[] { "application/json", new JSONArray(fInstance.query("sa_custom_operation", "ORDERBYname")).toString() };
		case "GetCustomParsingStrategies":
			return new String[] { "application/json", new JSONArray(fInstance.query("sa_custom_parsing_strategy", "ORDERBYname")).toString() };
		case "GetMetadataRules":
			return new String[] { "application/json", new JSONObject().put("rules", fInstance.query("cmdb_metadata_rule", "")).toString() };
		default:
			return null;
		}
	}

	private static JSONArray column(List<Map<String, String>> rows, String field) {
		JSONArray a = new JSONArray();
		for (Map<String, String> r : rows)
			a.put(r.get(field));
		return a;
	}

	private static String attr(String v) {
		return InstanceStandIn.escape(v).replace("\"", "&quot;");
	}
}
