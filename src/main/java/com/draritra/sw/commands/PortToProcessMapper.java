/*
 * Finds the processes owning a communication port and records their ids on it.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;

public interface PortToProcessMapper {
    void mapPortToProcess(CommunicationPortDTO port, boolean localPort, ExecutionContext context);
}
