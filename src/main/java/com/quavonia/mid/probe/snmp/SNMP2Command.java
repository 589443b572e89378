package com.quavonia.mid.probe.snmp;

import java.util.ArrayList;

/**
 * This class represents commands used to give SNMP MIB walkers
 * instructions based on a model of the MIB of the SNMP device.
 */
public class SNMP2Command {

	public static final String CMD_SCALAR = "scalar";
	public static final String CMD_WALK = "walk";
	public static final String CMD_CLEAR = "clear";
	public static final String CMD_GENERATE = "gen";

	private OID fStart;
	private OID fStop;
	private String fCommand;
	private OIDChild fFilter;
	private OIDChildren fChildren;
	private boolean fNextMode;

	public SNMP2Command (String command) {
		this(command, null, null, null);
	}

	/**
	 * The parent is stored as the start OID. Stop and filter stay null.
	 */
	public SNMP2Command (String command, OID parent, OIDChildren children) {
		this(command, parent, null, null);
		fChildren = children;
	}

	public SNMP2Command (String command, OID start, OID stop, OIDChild filter) {
		// Defaults to get-next mode.
		this(command, start, stop, filter, true);
	}
	


	public SNMP2Command (String command, OID start, OID stop, OIDChild filter, boolean nextMode) {
		fCommand = command;
		fStart = start;
		fStop = stop;
		fFilter = filter;
		fChildren = null;
		fNextMode = nextMode;
	}

	/**
	 * @return <code>true</code> if this command represents a
	 * scalar object, <code>false</code> otherwise. */
	public boolean isScalar() {
		return CMD_SCALAR.equals(fCommand);
	}

	/** @return <code>true</code> if this command represents a walk 
	 * upon the MIB for SNMP. */
	public boolean isWalk() {
		return CMD_WALK.equals(fCommand);
	}

	/** @return The children of this command, or null if it has none */
	public OIDChildren getChildren() {
		return fChildren;
	}

	/** @return <code>true</code> if this is a generate command, <code>false</code> otherwise */
	public boolean isGenerate() {
		return CMD_GENERATE.equals(fCommand);
	}

	/** @return <code>true</code> if this is a clear command, <code>false</code> otherwise */
	public boolean isClear() {
		return CMD_CLEAR.equals(fCommand);
	}

	/** @return The string command version of this command */
	public String getCommand() {
		return fCommand;
	}

	/**
	 * @return The OIDChild (filter) of this command.
	 */
	public OIDChild getFilter() {
		return fFilter;
	}

	/** @return The first OID in a walk command. */
	public OID getStart() {
		return fStart;
	}


	/** @return The last OID in a walk command. */
	public OID getStop() {
		return fStop;
	}

	/** @return <code>true</code> if this command should use "getNext" mode
	 * searching, <code>false</code> otherwise */
	public boolean isNextMode() {
		return fNextMode;
	}

	/**
	 * @return A human readable "stringified" version of
	 * this object.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SNMP2Command: ");
		sb.append(fCommand);

		if ( fStart != null) {
			sb.append(" start@");
			// OIDs are printed in numeric form, which may need MIB resolution for name-form OIDs.
			sb.append(fStart.toNumericString());
		}

		if ( fStop != null) {
			sb.append(" stop@");
			sb.append(fStop.toNumericString());
		}

		if (fFilter != null) {
			sb.append(" filter>");
			sb.append(fFilter.toString());
		}

		if ( fChildren != null ) {
			sb.append(toChildrenString("normal", fChildren.getNormalChildren()));
			sb.append(toChildrenString("filter", fChildren.getFilterChildren()));
		}

		sb.append(" ");
		sb.append(fNextMode ? "GETNEXT" : "GET");

		return sb.toString();
	}

	/**
	 * A null list yields an empty string. The title is printed only when the list has at least one
	 * entry.
	 */
	private String toChildrenString(String title, ArrayList kids) {
		if (kids == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (kids.size() > 0) {
			sb.append(" ");
			sb.append(title);
			sb.append(": ");
		}
		for (int i = 0; i < kids.size() ; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(((OIDChild)kids.get(i)).toString());
		}
		return sb.toString();
	}
}
