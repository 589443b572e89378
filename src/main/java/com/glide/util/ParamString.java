/*
 * A text template with ${name} placeholders. Values are set one by one or from maps; resolve()
 * substitutes them (a placeholder with no value is left as written), and resolveValidated() first
 * asks the registered validators to accept each substituted value.
 */
package com.glide.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParamString {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

	private final String fTemplate;
	private final Map<String, String> fParameters = new HashMap<String, String>();
	private final List<IParameterValidator> fValidators = new ArrayList<IParameterValidator>();

	public ParamString(String template) {
		fTemplate = template == null ? "" : template;
	}

	public void setParameter(String name, String value) {
		fParameters.put(name, value);
	}

	/** Replaces all values with those of the map. */
	public void setParameters(Map<?, ?> parameters) {
		fParameters.clear();
		addParameters(parameters);
	}

	public void addParameters(Map<?, ?> parameters) {
		if (parameters == null)
			return;
		for (Map.Entry<?, ?> e : parameters.entrySet())
			if (e.getKey() != null)
				fParameters.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
	}

	public void registerParameterValidator(IParameterValidator validator) {
		fValidators.add(validator);
	}

	/** The placeholder names of the template, in order of first appearance. */
	public ArrayList<String> getExpectedParameters() {
		ArrayList<String> names = new ArrayList<String>();
		Matcher m = PLACEHOLDER.matcher(fTemplate);
		while (m.find())
			if (!names.contains(m.group(1)))
				names.add(m.group(1));
		return names;
	}

	public String resolve() {
		try {
			return substitute(false);
		} catch (InvalidParameterException e) {
			throw new IllegalStateException(e);
		}
	}

	public String resolveValidated() throws InvalidParameterException {
		return substitute(true);
	}

	private String substitute(boolean validate) throws InvalidParameterException {
		Matcher m = PLACEHOLDER.matcher(fTemplate);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = fParameters.get(name);
			if (value == null) {
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			if (validate)
				for (IParameterValidator v : fValidators)
					if (!v.validateParameter(name, value))
						throw new InvalidParameterException("Invalid value for parameter " + name + ": " + value);
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public String toString() {
		return resolve();
	}
}
