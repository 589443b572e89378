/*
 * A record set of one instance table: conditions are added, query() or get() loads rows, next()
 * walks them, and the field values of the current row are read or set before insert/update/delete.
 */
package com.glide.util;

public interface IGlideRecord {
	String getTableName();

	void initialize();

	boolean isValid();

	boolean isValidRecord();

	IQueryCondition addQuery(String name, Object value);

	IQueryCondition addQuery(String name, String operator, Object value);

	void addEncodedQuery(String query);

	void addQueryString(String query);

	void orderBy(String name);

	void orderByDesc(String name);

	void setLimit(int limit);

	void setSystem(boolean system);

	boolean query();

	boolean get(String sysId);

	boolean hasNext();

	boolean next();

	int getRowCount();

	String getValue(String name);

	String getDisplayValue(String name);

	boolean getBooleanValue(String name);

	int getIntValue(String name);

	boolean setValue(String name, Object value);

	void setNewGuid(String guid);

	String insert();

	boolean update();

	boolean delete();

	String getLastErrorMessage();
}
