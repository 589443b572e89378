/*
 * A CIM query step calling an intrinsic CIM operation with positional arguments:
 * EnumerateInstances(Class) and GetClass(Class) stand alone; GetInstance(),
 * Associators([ResultClass[, AssocClass]]), AssociatorNames(..), References([ResultClass]) and
 * ReferenceNames(..) run once for each instance found by the step before.
 */
package com.quavonia.mid.probe.cim.token;

import com.quavonia.mid.probe.cim.CimQueryException;
import com.quavonia.mid.probe.cim.TokenNode;
import com.quavonia.mid.probe.cim.TokenNodeParser;
import com.quavonia.mid.probe.cim.result.CimQueryResult;
import com.quavonia.mid.probe.cim.wbem.WbemQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodTokenNode extends TokenNode {

	private static final List<String> STANDALONE = Arrays.asList(WbemQuery.METHOD_ENUMERATE_INSTANCES,
			WbemQuery.METHOD_GET_CLASS);
	private static final List<String> PER_INSTANCE = Arrays.asList(WbemQuery.METHOD_GET_INSTANCE,
			WbemQuery.METHOD_ASSOCIATORS, WbemQuery.METHOD_ASSOCIATOR_NAMES, WbemQuery.METHOD_REFERENCES,
			WbemQuery.METHOD_REFERENCE_NAMES);

	private final List<String> fArguments;

	public MethodTokenNode(String method, List<String> arguments, int index) {
		super(method, index);
		fArguments = arguments;
	}

	public List<String> getArguments() {
		return fArguments;
	}

	@Override
	public void validate() throws CimQueryException {
		super.validate();
		String method = getName();
		int max = STANDALONE.contains(method) ? 1 : WbemQuery.METHOD_GET_INSTANCE.equals(method) ? 0
				: method.startsWith("Associator") ? 2 : 1;
		if (STANDALONE.contains(method) && fArguments.size() != 1)
			throw new CimQueryException(this, "Syntax error: " + method + " needs a class name.");
		if (fArguments.size() > max)
			throw new CimQueryException(this, "Syntax error: too many arguments for " + method + ".");
		if (PER_INSTANCE.contains(method) && getIndex() == 0)
			throw new CimQueryException(this, "Syntax error: " + method + " must follow a class or method token.");
	}

	@Override
	public List<WbemQuery> buildWbemQueries(CimQueryResult parentResult) {
		List<WbemQuery> queries = new ArrayList<WbemQuery>();
		String method = getName();
		if (STANDALONE.contains(method)) {
			WbemQuery q = new WbemQuery();
			q.setMethod(method);
			q.addClassNameParameter(WbemQuery.PARAMETER_CLASS_NAME, fArguments.get(0));
			if (WbemQuery.METHOD_ENUMERATE_INSTANCES.equals(method))
				q.addParameter(WbemQuery.PARAMETER_DEEP_INHERITANCE, WbemQuery.TRUE);
			queries.add(q);
			return queries;
		}
		if (parentResult == null)
			return queries;
		for (CimQueryResult.Instance parent : parentResult.getInstances()) {
			if (parent.getNameElement() == null)
				continue;
			WbemQuery q = new WbemQuery();
			q.setMethod(method);
			if (WbemQuery.METHOD_GET_INSTANCE.equals(method)) {
				addInstanceNameParameter(q, WbemQuery.PARAMETER_INSTANCE_NAME, parent);
			} else {
				addInstanceNameParameter(q, WbemQuery.PARAMETER_OBJECT_NAME, parent);
				if (fArguments.size() > 0)
					q.addClassNameParameter(WbemQuery.PARAMETER_RESULT_CLASS, fArguments.get(0));
				if (fArguments.size() > 1)
					q.addClassNameParameter(WbemQuery.PARAMETER_ASSOC_CLASS, fArguments.get(1));
			}
			queries.add(q);
		}
		return queries;
	}

	public static class Parser implements TokenNodeParser {

		private static final Pattern METHOD = Pattern.compile("\\s*(\\w+)\\s*\\(([\\w\\s,]*)\\)\\s*");

		@Override
		public boolean matches(String token) {
			Matcher m = METHOD.matcher(token);
			return m.matches() && (STANDALONE.contains(m.group(1)) || PER_INSTANCE.contains(m.group(1)));
		}

		@Override
		public TokenNode parse(String token, int index) throws CimQueryException {
			Matcher m = METHOD.matcher(token);
			if (!matches(token) || !m.matches())
				throw new CimQueryException(null, token, "Syntax error: Invalid method token.");
			List<String> arguments = new ArrayList<String>();
			for (String a : m.group(2).split(","))
				if (a.trim().length() > 0)
					arguments.add(a.trim());
			return new MethodTokenNode(m.group(1), arguments, index);
		}
	}
}
