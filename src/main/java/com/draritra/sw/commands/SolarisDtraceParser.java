/*
 * Parses the output of the trace_port.d script: lines "PORT <port> PID <pid> [<remote> <rport>]"
 * for the processes seen using the traced port.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.dto.CommunicationPortDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SolarisDtraceParser {

    private static final Pattern LINE = Pattern.compile("PORT\\s+(\\d+)\\s+PID\\s+(\\d+)(?:\\s+(\\S+)\\s+(\\d+))?");

    /** Fills the map and returns false when the output holds no trace line. */
    public static boolean parseDtrace(String output, PortCommandArguments input, HashMap<Integer, List<CommunicationPortDTO>> ports) {
        boolean found = false;
        for (String line : output.split("\\r?\\n")) {
            Matcher m = LINE.matcher(line.trim());
            if (!m.find())
                continue;
            found = true;
            Integer port = Integer.valueOf(m.group(1));
            CommunicationPortDTO dto = new CommunicationPortDTO(port, m.group(2), m.group(3), m.group(4), "tcp",
                    m.group(3) == null ? "LISTEN" : "ESTABLISHED", null);
            dto.setLocalAddress(input.getLocalAddress());
            List<CommunicationPortDTO> list = ports.get(port);
            if (list == null) {
                list = new ArrayList<CommunicationPortDTO>();
                ports.put(port, list);
            }
            list.add(dto);
        }
        return found;
    }
}
