/*
 * Base of commands that run over the context's SSH provider.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.providers.SSHProvider;

public abstract class SshCommand<R, A> implements DiscoveryCommand<R, A> {

    @Override
    public abstract R execute(A input);

    @Override
    public abstract CommandType<R, A> getCommandType();

    protected SSHProvider getSSHProvider(ExecutionContext context) {
        SSHProvider ssh = (SSHProvider) context.getDiscoveryProvider(ProviderType.SSH);
        if (ssh == null)
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        return ssh;
    }
}
