/*
 * A part of a command pipeline (command, filter, parser, transformer), set up with parameters.
 */
package com.draritra.core_automation_common.pipeline;

import java.util.Map;

public interface IComponent {
	Map<String, String> getParameters();

	void setParameters(Map<String, String> parameters);
}
