/*
 * The parameters an extension is started with, where the ContextData parameter may carry a JSON
 * object with the extension's own settings (single values and lists of objects). getData reads a
 * value from that object, or else from the plain parameters.
 */
package com.quavonia.mid.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionContextData {

	private final Map<String, String> fParameters;
	private final JSONObject fData;

	public ExtensionContextData(Map<String, String> parameters) {
		fParameters = parameters == null ? new HashMap<String, String>() : parameters;
		JSONObject data = new JSONObject();
		String raw = fParameters.get(ExtensionConstants.CONTEXT_DATA);
		if (raw != null && !raw.trim().isEmpty()) {
			try {
				data = new JSONObject(raw);
			} catch (JSONException e) {
				// not JSON: only the plain parameters are used
			}
		}
		fData = data;
	}

	public String getData(String key) {
		if (fData.has(key) && !fData.isNull(key))
			return String.valueOf(fData.get(key));
		return fParameters.get(key);
	}

	/** The itemKey value of each object in the list named listKey (or the list's plain values). */
	public List<String> getDataList(String listKey, String itemKey) {
		List<String> result = new ArrayList<String>();
		JSONArray list = fData.optJSONArray(listKey);
		if (list == null)
			return result;
		for (int i = 0; i < list.length(); i++) {
			Object item = list.get(i);
			if (item instanceof JSONObject) {
				Object value = ((JSONObject) item).opt(itemKey);
				if (value != null && value != JSONObject.NULL)
					result.add(String.valueOf(value));
			} else if (item != null && item != JSONObject.NULL)
				result.add(String.valueOf(item));
		}
		return result;
	}

	/** The plain parameters merged with the top level single values of the context data. */
	public Map<String, Object> asMap() {
		Map<String, Object> result = new HashMap<String, Object>(fParameters);
		for (String key : fData.keySet()) {
			Object value = fData.get(key);
			if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && value != JSONObject.NULL)
				result.put(key, String.valueOf(value));
		}
		return result;
	}
}
