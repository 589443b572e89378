/*
 * Base of port-to-process mappers: lsof lookup of the processes using a port.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.providers.SSHProvider;

public abstract class AbstractPortToProcessMapper implements PortToProcessMapper {

    /**
     * Adds the pids lsof reports for the port (listening sockets for a local port, the connection's
     * remote end otherwise); failures are appended to the root cause message.
     */
    protected void findProcessByLsof(CommunicationPortDTO port, ExecutionContext context, StringBuilder rootCause, boolean localPort) {
        SSHProvider ssh = (SSHProvider) context.getDiscoveryProvider(ProviderType.SSH);
        String host = String.valueOf(port.getForeignAddress());
        if (host.indexOf(':') >= 0 && !host.startsWith("["))
            host = "[" + host + "]";
        String selector = localPort ? "-iTCP:" + port.getPort() + " -sTCP:LISTEN"
                : "-i@" + host + ":" + port.getForeignPort();
        try {
            String out = ssh.execSuperUser("lsof -nP -t " + selector);
            for (String line : out.split("\\r?\\n")) {
                if (line.trim().matches("\\d+"))
                    port.setPid(line.trim());
            }
        } catch (CategorizedException e) {
            rootCause.append(e.getLocalizedMessage());
        }
    }
}
