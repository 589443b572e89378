/*
 * A pipeline command: runs and returns its output, after its filters, parsers and transformers.
 */
package com.draritra.core_automation_common.pipeline;

import com.draritra.automation_common.integration.exceptions.AAutomationException;

import java.util.List;

public interface ICommand extends IComponent {
	String getCommandName();

	String execute() throws AAutomationException;

	List<IComponent> getFilters();

	List<IComponent> getParsers();

	List<IComponent> getTransformers();
}
