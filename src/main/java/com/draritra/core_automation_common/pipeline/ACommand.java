/*
 * Base of pipeline commands. execute() runs executeRawCommand; a command cannot apply filters,
 * parsers or transformers itself, so one given any that it does not take over (optimizeFilter)
 * fails instead of returning unfiltered output.
 */
package com.draritra.core_automation_common.pipeline;

import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;

import java.util.ArrayList;
import java.util.List;

public abstract class ACommand extends AComponent implements ICommand {
	private final List<IComponent> fFilters = new ArrayList<IComponent>();
	private final List<IComponent> fParsers = new ArrayList<IComponent>();
	private final List<IComponent> fTransformers = new ArrayList<IComponent>();

	public abstract String executeRawCommand() throws AAutomationException;

	/** @return true when the command applies the filter itself while running */
	protected boolean optimizeFilter(IFilter filter) throws AAutomationException {
		return false;
	}

	public String execute() throws AAutomationException {
		for (IComponent f : fFilters)
			if (!optimizeFilter((IFilter) f))
				throw unsupported(f);
		if (!fParsers.isEmpty())
			throw unsupported(fParsers.get(0));
		if (!fTransformers.isEmpty())
			throw unsupported(fTransformers.get(0));
		return executeRawCommand();
	}

	private InvalidComponentParameterException unsupported(IComponent c) {
		return new InvalidComponentParameterException(
				c.getClass().getSimpleName() + " cannot be applied to " + getCommandName());
	}

	/** @return the "name" parameter, else the command's class name */
	public String getCommandName() {
		String name = fParameters.get("name");
		return name == null || name.isEmpty() ? getClass().getSimpleName() : name;
	}

	public List<IComponent> getFilters() {
		return fFilters;
	}

	public List<IComponent> getParsers() {
		return fParsers;
	}

	public List<IComponent> getTransformers() {
		return fTransformers;
	}
}
