/*
 * lsof on Solaris: the command listing processes of a port and the parsing of its output
 * (NAME column "addr:port" or "addr:port->raddr:rport (STATE)").
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.dto.CommunicationPortDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SolarisLsofParser {

    private static final Pattern NAME = Pattern.compile("((?:(?!->)\\S)+):(\\d+)(?:->(\\S+):(\\d+))?(?:\\s+\\((\\w+)\\))?");

    public static String getListeningProcessCommand(PortCommandArguments input) {
        String port = input.getLocalPort() == null ? "" : ":" + input.getLocalPort();
        String host = input.getLocalAddress() == null ? "" : input.getLocalAddress();
        if (host.indexOf(':') >= 0 && !host.startsWith("["))
            host = "[" + host + "]";
        if (PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT.equals(input.getFilter()))
            return "lsof -nP -iTCP@" + host + port;
        return "lsof -nP -iTCP" + port + " -sTCP:LISTEN";
    }

    public static Map<Integer, List<CommunicationPortDTO>> parseLsofOutput(String output, PortCommandArguments input) {
        Map<Integer, List<CommunicationPortDTO>> ports = new HashMap<Integer, List<CommunicationPortDTO>>();
        if (output == null)
            return ports;
        for (String line : output.split("\\r?\\n")) {
            String[] cols = line.trim().split("\\s+", 9);
            if (cols.length < 9 || !cols[1].matches("\\d+"))
                continue;
            Matcher m = NAME.matcher(cols[8]);
            if (!m.find())
                continue;
            Integer port = Integer.valueOf(m.group(2));
            String state = m.group(5) != null ? m.group(5) : "LISTEN";
            CommunicationPortDTO dto = new CommunicationPortDTO(port, cols[1], m.group(3), m.group(4), "tcp", state, null);
            dto.setLocalAddress(m.group(1));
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
