/*
 * Invokes a WMI method on a target object through the context's WMI provider. The namespace,
 * object name or reference, method name and argument list are taken from the command arguments and
 * passed on unchanged. Whatever serializable result the provider gives is returned, or null when
 * the context has no WMI provider.
 */
package com.draritra.sw.commands.wmi;

import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.arguments.WmiInvokeMethodCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;
import com.draritra.sw.providers.WMIProvider;

import java.io.Serializable;
import java.util.List;

@CommandMetaData(
        applyToOsFamily = "WINDOWS",
        order = 0)
public class WmiInvokeMethodCommand extends
        WmiCommand<Serializable, WmiInvokeMethodCommandArguments> {

    /** {@inheritDoc} */
    @Override
    public Serializable execute(WmiInvokeMethodCommandArguments args) {
        ExecutionContext context = args.getContext();
        WMIProvider wmi = getWmiProvider(context);

        if (wmi == null) {
            return null;
        }

        String namespace = args.getNamespace();
        String objectNameOrRef = args.getObjectNameOrReference();
        String method = args.getMethod();
        List<WmiMethodArgument> arguments = args.getArguments();

        // The provider takes the object first and the namespace second, the reverse of the order
        // the getters are read above.
        return wmi.invokeMethod(objectNameOrRef, namespace, method, arguments);
    }

    /** {@inheritDoc} */
    @Override
    public CommandType<Serializable, WmiInvokeMethodCommandArguments> getCommandType() {
        return CommandType.WMI_INVOKE_METHOD;
    }

}
