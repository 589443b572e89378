/*
 * Base of pipeline components: keeps the component's parameters.
 */
package com.draritra.core_automation_common.pipeline;

import com.draritra.commons.ConfigParameters;

import java.util.Map;

public abstract class AComponent implements IComponent {
	protected ConfigParameters fParameters = new ConfigParameters();

	public ConfigParameters getParameters() {
		return fParameters;
	}

	public void setParameters(Map<String, String> parameters) {
		fParameters = new ConfigParameters(parameters);
	}
}
