/*
 * Stand-in for the Mibble MIB parser (not served by any registry): the errors of one load.
 */
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MibLoaderLog {

	public static class LogEntry {
		private final int fLine;
		private final int fColumn;
		private final String fMessage;

		LogEntry(int line, int column, String message) {
			fLine = line;
			fColumn = column;
			fMessage = message;
		}

		public int getLineNumber() {
			return fLine;
		}

		public int getColumnNumber() {
			return fColumn;
		}

		public String getMessage() {
			return fMessage;
		}
	}

	private final List<LogEntry> fEntries = new ArrayList<LogEntry>();

	void add(int line, int column, String message) {
		fEntries.add(new LogEntry(line, column, message));
	}

	@SuppressWarnings("rawtypes")
	public Iterator entries() {
		return fEntries.iterator();
	}
}
