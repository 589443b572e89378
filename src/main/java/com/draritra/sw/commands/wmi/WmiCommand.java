/*
 * Base of commands that run over the context's WMI provider.
 */
package com.draritra.sw.commands.wmi;

import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.DiscoveryCommand;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.providers.WMIProvider;

public abstract class WmiCommand<R, A> implements DiscoveryCommand<R, A> {

    @Override
    public abstract R execute(A input);

    @Override
    public abstract CommandType<R, A> getCommandType();

    protected WMIProvider getWmiProvider(ExecutionContext context) {
        WMIProvider wmi = (WMIProvider) context.getDiscoveryProvider(ProviderType.WMI);
        if (wmi == null)
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        return wmi;
    }

    /** Prefix for Windows system tools, so they resolve even with a restricted PATH. */
    protected String getWindowsDir() {
        return "%SystemRoot%\\system32\\";
    }
}
