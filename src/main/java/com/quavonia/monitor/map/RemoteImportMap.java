/*
 * An import map read from the instance, telling a JDBC synchronizer how to turn the rows of one
 * source table into XML: the record of table ecc_import_map (name, coalesce = child element name,
 * children = comma separated names of child maps) and its ecc_import_map_field rows (element_name
 * = column, field_name = XML element, type "var" for the variable map or else the field map).
 */
package com.quavonia.monitor.map;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteImportMap {

	private static final Logger fLogger = LoggerFactory.getLogger(RemoteImportMap.class);
	private static final String MAP_TABLE = "ecc_import_map";
	private static final String FIELD_TABLE = "ecc_import_map_field";

	private String fName;
	private String fCoalesce;
	private ArrayList fChildren = new ArrayList();
	private ArrayList fVarMap = new ArrayList();
	private ArrayList fFieldMap = new ArrayList();
	private boolean fError;

	/** Loads the map of this name; returns false (and hadError is true) when it cannot. */
	public boolean loadByName(String name) {
		fName = name;
		IGlideRecord gr = Instances.get().newGlideRecord(MAP_TABLE);
		gr.addQuery("name", name);
		gr.query();
		if (!gr.next()) {
			fLogger.error("Import map not found: " + name);
			fError = true;
			return false;
		}
		fCoalesce = gr.getValue("coalesce");
		String children = gr.getValue("children");
		if (StringUtil.notNil(children))
			for (String child : children.split(","))
				if (StringUtil.notNil(child.trim()))
					fChildren.add(child.trim());

		IGlideRecord fields = Instances.get().newGlideRecord(FIELD_TABLE);
		fields.addQuery("import_map", gr.getValue("sys_id"));
		fields.query();
		while (fields.next()) {
			RemoteImportMapField field = new RemoteImportMapField(fields.getValue("element_name"), fields.getValue("field_name"));
			if ("var".equals(fields.getValue("type")))
				fVarMap.add(field);
			else
				fFieldMap.add(field);
		}
		return true;
	}

	/**
	 * Loads the named map and returns its child maps by name (String to RemoteImportMap); a child
	 * that fails to load sets hadError and is left out.
	 */
	public HashMap loadMap(String name) {
		HashMap result = new HashMap();
		if (!loadByName(name))
			return result;
		for (int i = 0; i < fChildren.size(); i++) {
			String child = (String) fChildren.get(i);
			RemoteImportMap map = new RemoteImportMap();
			if (map.loadByName(child))
				result.put(child, map);
			else
				fError = true;
		}
		return result;
	}

	public boolean hadError() {
		return fError;
	}

	public String getName() {
		return fName;
	}

	public String getCoalesce() {
		return fCoalesce;
	}

	public ArrayList getChildren() {
		return fChildren;
	}

	public ArrayList getVarMap() {
		return fVarMap;
	}

	public ArrayList getFieldMap() {
		return fFieldMap;
	}

	/** Whether the field map (not the variable map) has a field of this target name. */
	public boolean containFieldMap(String fieldName) {
		for (int i = 0; i < fFieldMap.size(); i++)
			if (((RemoteImportMapField) fFieldMap.get(i)).getFieldName().equals(fieldName))
				return true;
		return false;
	}
}
