/*
 * Base of PROCESS_ON_PORT commands: the ports seen on the target, through the OPEN_PORTS command.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ProcessDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractProcessOnPortCommand implements DiscoveryCommand<ProcessDTO, PortCommandArguments> {

    @Override
    public abstract ProcessDTO execute(PortCommandArguments input);

    @Override
    public CommandType<ProcessDTO, PortCommandArguments> getCommandType() {
        return CommandType.PROCESS_ON_PORT;
    }

    protected Map<Integer, List<CommunicationPortDTO>> getAllPorts(ExecutionContext context, Integer port, String ip) {
        Map<Integer, List<CommunicationPortDTO>> ports = context.getCommandManager().getCommPorts(port, ip, context);
        return ports == null ? new HashMap<Integer, List<CommunicationPortDTO>>() : ports;
    }
}
