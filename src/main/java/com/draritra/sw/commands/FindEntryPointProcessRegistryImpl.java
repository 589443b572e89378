/*
 * Finds the process of a context's entry point: by the context's PID, or by the process
 * listening on the entry point's port.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.kb.lang.commands.FilterArguments;
import com.draritra.sw.kb.lang.commands.ProcessFilterCriteria;
import com.draritra.sw.kb.pattern.FindProcessStrategy;

import java.util.ArrayList;
import java.util.List;

public class FindEntryPointProcessRegistryImpl {

    public ProcessDTO find(FindProcessStrategy strategy, ExecutionContext ctx) {
        if (strategy == FindProcessStrategy.PID && ctx.getPID() != null) {
            List<FilterArguments> filter = new ArrayList<FilterArguments>();
            filter.add(new FilterArguments(ctx.getPID(), false, ProcessFilterCriteria.PROCESS_ID));
            List<ProcessDTO> processes = ctx.getCommandManager().getProcesses(filter, ctx);
            return processes == null || processes.isEmpty() ? null : processes.get(0);
        }
        ConnectionDTO ep = ctx.getEntryPoint();
        if (strategy == FindProcessStrategy.LISTENING_PORT && ep != null && ep.getPort() > 0)
            return ctx.getCommandManager().getProcessOnPort(ep.getPort(), ep.getIp(), ctx);
        return null;
    }
}
