/*
 * A JDBCRowSet that reads rows in batches: next(n) fetches up to n rows (never beyond the maximum
 * row count, when one is set) into JDBCRow objects returned by getJDBCRows, and
 * getNumberOfRows tells how many rows were read in total.
 */
package com.quavonia.monitor.jdbc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JDBCMultiRowSet extends JDBCRowSet {

	private final int fMaxRows;
	private int fNumberOfRows;
	private ArrayList fRows = new ArrayList();

	public JDBCMultiRowSet(Connection c, int maxRows) {
		super(c);
		fMaxRows = maxRows;
	}

	/**
	 * Reads the next batch of at most batchSize rows (all remaining rows when batchSize is 0 or
	 * less); returns false when no row was read.
	 */
	public boolean next(int batchSize) {
		fRows = new ArrayList();
		while ((batchSize <= 0 || fRows.size() < batchSize) && (fMaxRows <= 0 || fNumberOfRows < fMaxRows)) {
			if (!next())
				break;
			HashMap values = getValues();
			JDBCRow row = new JDBCRow(values);
			for (Iterator it = values.keySet().iterator(); it.hasNext();) {
				String column = (String) it.next();
				row.setColumnInfo(column, getType(column), getSize(column), getColumnClassName(column));
			}
			fRows.add(row);
			fNumberOfRows++;
		}
		return !fRows.isEmpty();
	}

	public ArrayList getJDBCRows() {
		return fRows;
	}

	public int getNumberOfRows() {
		return fNumberOfRows;
	}
}
