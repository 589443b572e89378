/*
 * "netstat -anu" on Solaris 11.2 and later, which lists the owning user and pid of each TCP
 * socket: builds the command and parses rows "local remote user pid command ... state".
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolarisNetstatParser implements NetStatParser {

    @Override
    public String buildCommand(PortCommandArguments args) {
        return "netstat -anu -f inet -P tcp";
    }

    @Override
    public Map<Integer, List<CommunicationPortDTO>> parseNetStat(String output, PortCommandArguments args, ExecutionContext context) {
        Map<Integer, List<CommunicationPortDTO>> ports = new HashMap<Integer, List<CommunicationPortDTO>>();
        if (output == null)
            return ports;
        for (String line : output.split("\\r?\\n")) {
            String[] c = line.trim().split("\\s+");
            if (c.length < 6 || !c[3].matches("\\d+"))
                continue;
            int dot = c[0].lastIndexOf('.');
            int rdot = c[1].lastIndexOf('.');
            if (dot < 0 || rdot < 0 || !c[0].substring(dot + 1).matches("\\d+"))
                continue;
            Integer port = Integer.valueOf(c[0].substring(dot + 1));
            String local = c[0].substring(0, dot);
            String state = c[c.length - 1];
            PortCommandArguments row = new PortCommandArguments(context, port, local, PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT);
            String foreignPort = c[1].substring(rdot + 1);
            PortCommandArguments foreign = foreignPort.matches("\\d+") ? new PortCommandArguments(context, Integer.valueOf(foreignPort),
                    c[1].substring(0, rdot), PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT) : null;
            if (!row.accept(args) && (foreign == null || !foreign.accept(args)))
                continue;
            CommunicationPortDTO dto = new CommunicationPortDTO(port, c[3], c[1].substring(0, rdot), foreignPort, "tcp", state, null);
            dto.setLocalAddress(local);
            List<CommunicationPortDTO> list = ports.get(port);
            if (list == null) {
                list = new ArrayList<CommunicationPortDTO>();
                ports.put(port, list);
            }
            list.add(dto);
        }
        return ports;
    }
}
