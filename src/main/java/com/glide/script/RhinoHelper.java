/*
 * Conversions between Rhino values and plain Java values.
 */
package com.glide.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class RhinoHelper {
	private RhinoHelper() {
	}

	/** The names of the scope's own enumerable properties (numeric ids as text). */
	public static String[] getPropertyIDs(Scriptable scope) {
		Object[] ids = scope.getIds();
		String[] result = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = String.valueOf(ids[i]);
		return result;
	}

	/**
	 * The Java value of a Rhino value: undefined gives null, wrapped Java objects are unwrapped,
	 * script strings become String, arrays become List and script objects become Map (recursively).
	 */
	public static Object getNativeFromRhino(Object value) {
		if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND)
			return null;
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.getLength(); i++)
				list.add(getNativeFromRhino(array.get(i, array)));
			return list;
		}
		if (value instanceof ScriptableObject && "Object".equals(((ScriptableObject) value).getClassName())) {
			ScriptableObject obj = (ScriptableObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Object id : obj.getIds()) {
				Object v = id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(String.valueOf(id), obj);
				map.put(String.valueOf(id), getNativeFromRhino(v));
			}
			return map;
		}
		return value;
	}

	/** The Java value as text, or null for null/undefined. */
	public static String getNativeStringFromRhino(Object value) {
		Object v = getNativeFromRhino(value);
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v))
			return String.valueOf(((Double) v).longValue());
		return v == null ? null : v.toString();
	}
}
