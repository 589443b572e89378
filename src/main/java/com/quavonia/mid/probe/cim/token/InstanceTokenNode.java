/*
 * A CIM query step naming a class, optionally filtered: CIM_LogicalDisk or
 * CIM_LogicalDisk[DeviceID='C:',DriveType=3]. As the first step it enumerates the class's
 * instances; after another step it asks for the instances of this class associated with each
 * instance found before. The filter keeps instances whose properties equal the given values
 * (case-insensitive; an array matches when it holds the value).
 */
package com.quavonia.mid.probe.cim.token;

import com.quavonia.mid.probe.cim.CimQueryException;
import com.quavonia.mid.probe.cim.TokenNode;
import com.quavonia.mid.probe.cim.TokenNodeParser;
import com.quavonia.mid.probe.cim.result.CimQueryResult;
import com.quavonia.mid.probe.cim.wbem.WbemQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstanceTokenNode extends TokenNode {

	private final Map<String, String> fFilter = new LinkedHashMap<String, String>();

	public InstanceTokenNode(String className, int index) {
		super(className, index);
	}

	public Map<String, String> getFilter() {
		return fFilter;
	}

	@Override
	public List<WbemQuery> buildWbemQueries(CimQueryResult parentResult) {
		List<WbemQuery> queries = new ArrayList<WbemQuery>();
		if (parentResult == null) {
			WbemQuery q = new WbemQuery();
			q.setMethod(WbemQuery.METHOD_ENUMERATE_INSTANCES);
			q.addClassNameParameter(WbemQuery.PARAMETER_CLASS_NAME, getName());
			q.addParameter(WbemQuery.PARAMETER_DEEP_INHERITANCE, WbemQuery.TRUE);
			queries.add(q);
			return queries;
		}
		for (CimQueryResult.Instance parent : parentResult.getInstances()) {
			if (parent.getNameElement() == null)
				continue;
			WbemQuery q = new WbemQuery();
			q.setMethod(WbemQuery.METHOD_ASSOCIATORS);
			addInstanceNameParameter(q, WbemQuery.PARAMETER_OBJECT_NAME, parent);
			q.addClassNameParameter(WbemQuery.PARAMETER_RESULT_CLASS, getName());
			q.addParameter(WbemQuery.PARAMETER_INCLUDE_QUALIFIERS, WbemQuery.FALSE);
			queries.add(q);
		}
		return queries;
	}

	@Override
	protected boolean accept(CimQueryResult.Instance instance) {
		for (Map.Entry<String, String> cond : fFilter.entrySet()) {
			Object value = instance.getProperty(cond.getKey());
			boolean match = false;
			if (value instanceof List) {
				for (Object v : (List<?>) value)
					match |= cond.getValue().equalsIgnoreCase(String.valueOf(v));
			} else if (value != null) {
				match = cond.getValue().equalsIgnoreCase(value.toString());
			}
			if (!match)
				return false;
		}
		return true;
	}

	public static class Parser implements TokenNodeParser {

		/** A CIM class name (schema prefix, underscore) with an optional [..] filter. */
		private static final Pattern INSTANCE = Pattern.compile("\\s*([A-Za-z]\\w*_\\w+)\\s*(?:\\[(.*)\\])?\\s*", Pattern.DOTALL);
		private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*=\\s*('([^']*)'|\"([^\"]*)\"|[^'\",]*?)\\s*(,|$)");

		@Override
		public boolean matches(String token) {
			Matcher m = INSTANCE.matcher(token);
			// quotes must be balanced, so a filter value holding a dot is only taken once whole
			return m.matches() && (m.group(2) == null || (count(m.group(2), '\'') % 2 == 0 && count(m.group(2), '"') % 2 == 0));
		}

		@Override
		public TokenNode parse(String token, int index) throws CimQueryException {
			Matcher m = INSTANCE.matcher(token);
			if (!m.matches())
				throw new CimQueryException(null, token, "Syntax error: Invalid class token.");
			InstanceTokenNode node = new InstanceTokenNode(m.group(1), index);
			String filter = m.group(2);
			if (filter != null && filter.trim().length() > 0) {
				Matcher c = CONDITION.matcher(filter);
				int pos = 0;
				while (pos < filter.length()) {
					if (!c.find(pos) || c.start() != pos)
						throw new CimQueryException(null, token, "Syntax error: Invalid filter.");
					String value = c.group(3) != null ? c.group(3) : c.group(4) != null ? c.group(4) : c.group(2).trim();
					node.fFilter.put(c.group(1), value);
					pos = c.end();
					if (c.group(5).length() == 0)
						break;
				}
			}
			return node;
		}

		private static int count(String s, char ch) {
			int n = 0;
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) == ch)
					n++;
			return n;
		}
	}
}
