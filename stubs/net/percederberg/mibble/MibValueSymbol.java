/*
 * Stand-in for the Mibble MIB parser: the symbol that defines a node of the object tree.
 */
package net.percederberg.mibble;

public class MibValueSymbol {

	private final boolean fTable;

	public MibValueSymbol(boolean table) {
		fTable = table;
	}

	public boolean isTable() {
		return fTable;
	}
}
