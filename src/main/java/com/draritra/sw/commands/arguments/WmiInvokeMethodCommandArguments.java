/*
 * Holds the inputs for invoking a method on a WMI object: the namespace, the method name, the
 * target object's name or reference, and the method's argument list, with the ExecutionContext
 * handed to the base class. Every value is set by the constructor and can be replaced through its
 * setter.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;

import java.util.List;

public class WmiInvokeMethodCommandArguments extends BaseCommandArguments
{
	private List<WmiMethodArgument> arguments;
	private String namespace;
	private String method;
	private String objectNameOrReference;
	
	/**
	 * The parameter order differs from the field order: the object name or reference comes before
	 * the namespace and method. The argument list is stored as the given reference, not copied.
	 */
	public WmiInvokeMethodCommandArguments(ExecutionContext context, String objectNameOrReference, String namespace, String method, List<WmiMethodArgument> args) 
	{
		super(context);
		
		this.namespace = namespace;
		this.method = method;
		this.objectNameOrReference = objectNameOrReference;
		arguments = args;
	}
	
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setObjectNameOrReference(String objectNameOrReference)
	{
		this.objectNameOrReference = objectNameOrReference;
	}
	
	public String getObjectNameOrReference()
	{
		return objectNameOrReference;
	}
	
	public void setArguments(List<WmiMethodArgument> arguments)	
	{
		this.arguments = arguments;
	}
	
	public List<WmiMethodArgument> getArguments()
	{
		return arguments;
	}
}
