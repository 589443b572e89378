/*
 * Stand-in for the commercial SNMP4J SMI compiler (not served by any registry). It refuses every
 * licence key (below), so compile adds nothing to the repository directory; loadModule reads a
 * module found there into an object-identifier tree (stubs' mibfile.MibTree). As the OID and
 * variable text format of SNMP4J it writes an OID as its deepest known object name followed by
 * the numeric index (ObjectNameNumIndex), and parses such text back; variables are formatted and
 * parsed by SNMP4J's own simple formats. This stand-in cannot tell a real licence from any other
 * key, so it treats every key as not licensed: compile compiles nothing and answers each file with
 * an error saying the licence key is not valid.
 */
package com.snmp4j.smi;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.OIDTextFormat;
import org.snmp4j.util.SimpleOIDTextFormat;
import org.snmp4j.util.SimpleVariableTextFormat;
import org.snmp4j.util.VariableTextFormat;

import mibfile.MibTree;

public class SmiManager implements OIDTextFormat, VariableTextFormat {

	public enum OIDFormat {
		ObjectNameNumIndex
	}

	private static final String SUFFIX = ".mib";

	private final File fRepositoryDir;
	private final MibTree fTree = new MibTree();
	private final Set<String> fLoaded = new LinkedHashSet<String>();
	private final SimpleVariableTextFormat fVariableFormat = new SimpleVariableTextFormat();
	private OIDFormat fOidFormat = OIDFormat.ObjectNameNumIndex;

	public SmiManager(String licenseKey, File repositoryDir) throws IOException {
		if (!repositoryDir.isDirectory())
			throw new IOException("Repository directory " + repositoryDir + " does not exist");
		fRepositoryDir = repositoryDir;
	}

	public void setOidFormat(OIDFormat format) {
		fOidFormat = format;
	}

	public List<CompilationResult> compile(File[] files, CompilationMonitor monitor, boolean updateExisting,
			boolean compileLeniently, boolean ignoreExisting) throws IOException {
		List<CompilationResult> results = new ArrayList<CompilationResult>();
		for (File file : files)
			results.add(new CompilationResult(file.getName(),
					Collections.singletonList(new SmiError(0, 0, "The SMI licence key is not valid: nothing is compiled"))));
		return results;
	}

	public List<String> listModules() {
		List<String> modules = new ArrayList<String>();
		String[] names = fRepositoryDir.list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(SUFFIX))
					modules.add(name.substring(0, name.length() - SUFFIX.length()));
		return modules;
	}

	public boolean isModuleLoaded(String module) {
		return fLoaded.contains(module);
	}

	public void loadModule(String module) throws IOException {
		fTree.load(new File(fRepositoryDir, module + SUFFIX));
		fLoaded.add(module);
	}

	@Override
	public String format(int[] value) {
		MibTree.Node node = fTree.getRoot();
		int depth = 0;
		if (value.length > 0 && value[0] == node.value) {
			depth = 1;
			while (depth < value.length && node.children.get(value[depth]) != null && node.children.get(value[depth]).name != null)
				node = node.children.get(value[depth++]);
		}
		StringBuilder sb = new StringBuilder(depth > 0 ? node.name : "");
		for (int i = depth; i < value.length; i++)
			sb.append(sb.length() > 0 ? "." : "").append(value[i]);
		return sb.toString();
	}

	@Override
	public String formatForRoundTrip(int[] value) {
		return format(value);
	}

	@Override
	public int[] parse(String text) throws ParseException {
		String[] parts = text.split("\\.");
		if (parts.length == 0 || parts[0].isEmpty() || Character.isDigit(parts[0].charAt(0)))
			return new SimpleOIDTextFormat().parse(text);
		MibTree.Node node = fTree.get(parts[0]);
		if (node == null)
			throw new ParseException("Unknown object name " + parts[0], 0);
		int[] prefix = node.oid();
		int[] result = Arrays.copyOf(prefix, prefix.length + parts.length - 1);
		try {
			for (int i = 1; i < parts.length; i++)
				result[prefix.length + i - 1] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid index in " + text, parts[0].length());
		}
		return result;
	}

	@Override
	public String format(OID instanceOID, Variable variable, boolean withOID) {
		return fVariableFormat.format(instanceOID, variable, withOID);
	}

	@Override
	public VariableBinding parseVariableBinding(String text) throws ParseException {
		return fVariableFormat.parseVariableBinding(text);
	}

	@Override
	public Variable parse(OID classOrInstanceOID, String text) throws ParseException {
		return fVariableFormat.parse(classOrInstanceOID, text);
	}

	@Override
	public Variable parse(int smiSyntax, String text) throws ParseException {
		return fVariableFormat.parse(smiSyntax, text);
	}
}
