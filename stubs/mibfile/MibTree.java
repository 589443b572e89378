/*
 * Own helper of the two MIB stand-ins in stubs/ (com.snmp4j.smi and net.percederberg.mibble), which
 * no registry serves: the object-identifier tree read from MIB module files. It knows the SMI base
 * names (iso, org, dod, internet and the arcs under it) and adds every name a module defines with
 * "::= { parent n ... }" (OBJECT IDENTIFIER, OBJECT-TYPE, MODULE-IDENTITY and the other macros).
 * An OBJECT-TYPE whose SYNTAX is "SEQUENCE OF" is marked as a table. Definitions whose parent is
 * unknown are reported as errors with their line and column.
 */
package mibfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibTree {

	/** One arc of the tree. */
	public static class Node {
		public String name;
		public final int value;
		public final Node parent;
		public boolean table;
		public final TreeMap<Integer, Node> children = new TreeMap<Integer, Node>();

		Node(String name, int value, Node parent) {
			this.name = name;
			this.value = value;
			this.parent = parent;
		}

		public int[] oid() {
			List<Integer> arcs = new ArrayList<Integer>();
			for (Node n = this; n != null; n = n.parent)
				arcs.add(0, n.value);
			int[] result = new int[arcs.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = arcs.get(i);
			return result;
		}
	}

	/** A definition that could not be placed in the tree. */
	public static class Error {
		public final int line;
		public final int column;
		public final String message;

		Error(int line, int column, String message) {
			this.line = line;
			this.column = column;
			this.message = message;
		}
	}

	private static final Pattern MODULE = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*(?:[A-Z ]*)::=\\s*BEGIN");
	private static final Pattern DEFINITION = Pattern.compile(
			"(?m)^\\s*([a-z][\\w-]*)\\s+(OBJECT\\s+IDENTIFIER|OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE|AGENT-CAPABILITIES)\\b(.*?)::=\\s*\\{([^}]*)\\}",
			Pattern.DOTALL);
	private static final Pattern ARC = Pattern.compile("([a-z][\\w-]*)?(?:\\((\\d+)\\))?|(\\d+)");

	private final Node fRoot = new Node("iso", 1, null);
	private final Map<String, Node> fByName = new HashMap<String, Node>();

	public MibTree() {
		fByName.put("iso", fRoot);
		Node internet = add(add(add(fRoot, "org", 3), "dod", 6), "internet", 1);
		add(internet, "directory", 1);
		add(add(internet, "mgmt", 2), "mib-2", 1);
		add(internet, "experimental", 3);
		add(add(internet, "private", 4), "enterprises", 1);
		add(internet, "security", 5);
		Node snmpV2 = add(internet, "snmpV2", 6);
		add(snmpV2, "snmpDomains", 1);
		add(snmpV2, "snmpProxys", 2);
		add(snmpV2, "snmpModules", 3);
		fByName.put("zeroDotZero", new Node("zeroDotZero", 0, null));
	}

	public Node getRoot() {
		return fRoot;
	}

	public Node get(String name) {
		return fByName.get(name);
	}

	/** Reads the module name of a MIB file, or null when it declares none. */
	public static String moduleName(String text) {
		Matcher m = MODULE.matcher(stripComments(text));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Adds the definitions of one MIB file and returns the errors found. Definitions may name a
	 * parent defined later in the file, so placing repeats until no definition can be added.
	 */
	public List<Error> load(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		String body = stripComments(text);
		List<Error> errors = new ArrayList<Error>();
		if (moduleName(text) == null)
			errors.add(new Error(1, 1, "no module definition in " + file.getName()));
		List<MatchResult> pending = new ArrayList<MatchResult>();
		Matcher m = DEFINITION.matcher(body);
		while (m.find())
			pending.add(m.toMatchResult());
		boolean progress = true;
		while (progress && !pending.isEmpty()) {
			progress = false;
			for (int i = pending.size() - 1; i >= 0; i--) {
				if (place(pending.get(i))) {
					pending.remove(i);
					progress = true;
				}
			}
		}
		for (MatchResult left : pending) {
			int line = 1, col = 1;
			for (int i = 0; i < left.start(); i++) {
				if (body.charAt(i) == '\n') {
					line++;
					col = 1;
				} else
					col++;
			}
			errors.add(new Error(line, col, "undefined parent of " + left.group(1) + ": {" + left.group(4).trim() + "}"));
		}
		return errors;
	}

	private boolean place(MatchResult def) {
		String[] parts = def.group(4).trim().split("\\s+");
		Node parent = null;
		for (int i = 0; i < parts.length - 1; i++) {
			Matcher arc = ARC.matcher(parts[i]);
			if (!arc.matches())
				return false;
			if (arc.group(1) != null && parent == null && fByName.containsKey(arc.group(1)))
				parent = fByName.get(arc.group(1));
			else if (parent != null) {
				String num = arc.group(2) != null ? arc.group(2) : arc.group(3);
				if (num == null)
					return false;
				Node child = parent.children.get(Integer.parseInt(num));
				parent = child != null ? child : add(parent, arc.group(1), Integer.parseInt(num));
			} else
				return false;
		}
		if (parent == null)
			return false;
		Node node = add(parent, def.group(1), Integer.parseInt(parts[parts.length - 1].replaceAll("\\D", "")));
		node.table = def.group(2).equals("OBJECT-TYPE") && def.group(3).matches("(?s)\\s*SYNTAX\\s+SEQUENCE\\s+OF\\b.*");
		return true;
	}

	private Node add(Node parent, String name, int value) {
		Node node = parent.children.get(value);
		if (node == null) {
			node = new Node(name, value, parent);
			parent.children.put(value, node);
		}
		if (name != null) {
			node.name = name;
			fByName.put(name, node);
		}
		return node;
	}

	private static String stripComments(String text) {
		return text.replaceAll("--[^\\n]*?(--|(?=\\n)|$)", " ");
	}
}
