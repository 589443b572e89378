/*
 * Finds the Windows process listening on a given local port and fills in its details. execute
 * collects every port entry for the port through getAllPorts and gathers all their process ids.
 * When there are several, findCommonParentProcess may replace them in place with their one shared
 * parent. Each id is then looked up through the command manager, and the first one that yields a
 * process decides the result. That process gets the first port entry attached and is enriched
 * through ProcessWmiCommandUtil, either by a PowerShell script or by an uploaded helper
 * executable.
 */
package com.draritra.sw.commands.wmi;

import com.glide.collections.StringSet;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.AbstractProcessOnPortCommand;
import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.lang.commands.FilterArguments;
import com.draritra.sw.kb.lang.commands.ProcessFilterCriteria;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.wmi.WindowsPowerShellExecuterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CommandMetaData(applyToOsFamily = "WINDOWS", order = 0)
public class ProcessOnPortWmiCommand extends AbstractProcessOnPortCommand {

	private static DiscoLog logger = DiscoLog.getLogger(ProcessOnPortWmiCommand.class);
	
	// Use powershell instead of get_process_info.exe for process information when preferred
	private boolean fUsePowershell = Config.get().getBooleanProperty("mid.sa.prefer_powershell", false);

    @Override
    public ProcessDTO execute(PortCommandArguments input) {
        ExecutionContext context = input.getContext();
        Integer port = input.getLocalPort();
        String ipAddress = input.getLocalAddress();
        if (port == null) {
            throw new CommandFailureException(ExceptionCode.NO_PORT_PROVIDED, new Object[] {context.getHostName()});
        }
        String ipAndPort = port.toString();
        if (!StringUtil.nil(ipAddress)) {
            ipAndPort = ipAddress + ":" + ipAndPort;
        }
        
        // Keyed by port number; a missing or empty entry for the requested port means nothing is
        // listening, and the command fails rather than returning null.
        Map<Integer, List<CommunicationPortDTO>> portMap = getAllPorts(context, port, ipAddress);
        List<CommunicationPortDTO> portList = portMap.get(port);
        if (portList == null || portList.size() == 0) {
        	throw new CommandFailureException(ExceptionCode.HOST_NOT_LISTENING_ON_PORT, new Object[] {context.getHostName(), port});
        }
        
        // Only this first entry is attached to the returned process, even when several entries
        // contributed process ids.
        CommunicationPortDTO portDTO = portList.get(0);
        if (portDTO == null) {
        	throw new CommandFailureException(ExceptionCode.HOST_NOT_LISTENING_ON_PORT, new Object[] {context.getHostName(), port});
        }
        // A set, so a pid listed by several port entries is looked up only once.
        StringSet pidSet = new StringSet();
        for(CommunicationPortDTO currentPort: portList) {
        	pidSet.addAll(currentPort.getPidList());
        }
        
        // If all listening processes share one parent process, use that parent instead
        if (pidSet.size() > 1) {
        	// Works on pidSet in place; afterwards it holds either the original ids or the single
        	// parent id.
        	findCommonParentProcess(context, pidSet);
        }
        	
        for(String pid: pidSet) {
            if("0".equals(pid)) {
            logger.debug("Process with id 0 is not a candidate to be a listening process on Windows machine. Process ignored.");
                continue;
            }
            List<FilterArguments> filterList = new ArrayList<FilterArguments>();
            filterList.add(new FilterArguments(pid, false, ProcessFilterCriteria.PROCESS_ID));
            List<ProcessDTO> processList = context.getCommandManager().getProcesses(filterList, context);
            // An id that matches no process is skipped and the next one is tried; if none match,
            // execute returns null.
            if (processList != null && processList.size()!=0) {
                processList.get(0).getPorts().put(portDTO.getPort(), portDTO);
                
                ProcessDTO proc = processList.get(0);

                WMIProvider wmi = (WMIProvider) context.getDiscoveryProvider(ProviderType.WMI);
        		Integer addressWidth = context.getSystem().getAddressWidth();
        		if(addressWidth==null || addressWidth==0) {
        			addressWidth = 32;
        		}

			if (fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()) {
                    	ProcessWmiCommandUtil.populateProcessUsingPowerShell(context, wmi, proc);
			} else {
				ProcessWmiCommandUtil.putProcessInfo(context, wmi);
				ProcessWmiCommandUtil.populateProcessUsingPutFile(wmi, proc);

			}
                return processList.get(0);
            }
        }
        return null;
    }

	/**
	 * Queries Win32_Process for each pid's ParentProcessId and keeps only queries that return
	 * exactly one row with a non-empty parent. Example: pids 1200 and 1300, both with parent 900,
	 * leave parents as {900}, so pidList becomes {900}; parents 900 and 950 leave pidList
	 * unchanged.
	 */
	private void findCommonParentProcess(ExecutionContext context, StringSet pidList) {
		StringSet parents = new StringSet();
		WMIProvider wmi = (WMIProvider) context.getDiscoveryProvider(ProviderType.WMI);
		for(String pid: pidList) {
			CommandResultTable procInfo = wmi.executeQuery("Select ParentProcessId from Win32_Process where ProcessId = " + pid);
			if(procInfo.size() == 1 && StringUtil.notNil((String) ((ObjectReference) procInfo.get(0)).getFieldValue("ParentProcessId"))) {
				parents.add((String) ((ObjectReference) procInfo.get(0)).getFieldValue("ParentProcessId"));
			}
		}
		// replace the processes only if they all share a single parent process
		if(parents.size() == 1) {
			String parent = (String) parents.iterator().next();
			// ignore system parent processes (0 and 4)
			if(!"0".equals(parent) && !"4".equals(parent)) {
				pidList.clear();
				pidList.add(parent);
			}
		}
	}
}
