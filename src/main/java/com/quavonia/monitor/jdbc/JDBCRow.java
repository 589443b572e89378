/*
 * One row read by JDBCMultiRowSet: the column values keyed by column label, plus each column's
 * SQL type, display size and Java class name (as strings).
 */
package com.quavonia.monitor.jdbc;

import java.util.HashMap;

public class JDBCRow {

	private final HashMap fValues;
	private final HashMap fTypes = new HashMap();
	private final HashMap fSizes = new HashMap();
	private final HashMap fClassNames = new HashMap();

	public JDBCRow(HashMap values) {
		fValues = values;
	}

	void setColumnInfo(String column, int type, int size, String className) {
		fTypes.put(column, String.valueOf(type));
		fSizes.put(column, String.valueOf(size));
		fClassNames.put(column, className);
	}

	public HashMap getValues() {
		return fValues;
	}

	public HashMap getTypes() {
		return fTypes;
	}

	public HashMap getSizes() {
		return fSizes;
	}

	public HashMap getClassNames() {
		return fClassNames;
	}
}
