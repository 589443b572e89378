/*
 * Builds the netstat command for a port request and parses its output into ports by number.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;

import java.util.List;
import java.util.Map;

public interface NetStatParser {
    String buildCommand(PortCommandArguments args);

    Map<Integer, List<CommunicationPortDTO>> parseNetStat(String output, PortCommandArguments args, ExecutionContext context);
}
