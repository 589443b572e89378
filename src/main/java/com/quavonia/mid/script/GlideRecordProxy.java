/*
 * The GlideRecord class of MID scripts: new GlideRecord(table) gives script access to a table on
 * the instance through the remote record API (queries, reads, inserts, updates, deletes); field
 * values can also be read as properties (gr.name).
 */
package com.quavonia.mid.script;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.services.Instances;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class GlideRecordProxy extends ScriptableObject {

	private static final long serialVersionUID = 1L;
	private transient IGlideRecord fGR;

	public GlideRecordProxy() {
	}

	public void jsConstructor(String table) {
		fGR = Instances.get().newGlideRecord(table);
	}

	@Override
	public String getClassName() {
		return "GlideRecord";
	}

	@Override
	public Object get(String name, Scriptable start) {
		Object v = super.get(name, start);
		if (v == NOT_FOUND && fGR != null) {
			String value = fGR.getValue(name);
			if (value != null)
				return value;
		}
		return v;
	}

	public void jsFunction_addQuery(String name, Object opOrValue, Object value) {
		if (value == null || value instanceof Undefined)
			fGR.addQuery(name, toJava(opOrValue));
		else
			fGR.addQuery(name, Context.toString(opOrValue), toJava(value));
	}

	public void jsFunction_addEncodedQuery(String query) {
		fGR.addEncodedQuery(query);
	}

	public boolean jsFunction_query() {
		return fGR.query();
	}

	public boolean jsFunction_next() {
		return fGR.next();
	}

	public boolean jsFunction_hasNext() {
		return fGR.hasNext();
	}

	public boolean jsFunction_get(String sysId) {
		return fGR.get(sysId);
	}

	public String jsFunction_getValue(String name) {
		return fGR.getValue(name);
	}

	public void jsFunction_setValue(String name, Object value) {
		fGR.setValue(name, toJava(value));
	}

	public String jsFunction_insert() {
		return fGR.insert();
	}

	public boolean jsFunction_update() {
		return fGR.update();
	}

	public boolean jsFunction_deleteRecord() {
		return fGR.delete();
	}

	public int jsFunction_getRowCount() {
		return fGR.getRowCount();
	}

	public void jsFunction_orderBy(String name) {
		fGR.orderBy(name);
	}

	public void jsFunction_orderByDesc(String name) {
		fGR.orderByDesc(name);
	}

	public void jsFunction_setLimit(int limit) {
		fGR.setLimit(limit);
	}

	public void jsFunction_initialize() {
		fGR.initialize();
	}

	public boolean jsFunction_isValid() {
		return fGR.isValid();
	}

	public String jsFunction_getLastErrorMessage() {
		return fGR.getLastErrorMessage();
	}

	public String jsFunction_getTableName() {
		return fGR.getTableName();
	}

	private static Object toJava(Object o) {
		if (o == null || o instanceof Undefined)
			return null;
		if (o instanceof Number || o instanceof Boolean || o instanceof String)
			return o;
		return Context.toString(o);
	}
}
