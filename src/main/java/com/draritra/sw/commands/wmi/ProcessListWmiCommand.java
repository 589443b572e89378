package com.draritra.sw.commands.wmi;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.arguments.ProcessListCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.kb.lang.commands.FilterArguments;
import com.draritra.sw.kb.lang.commands.ProcessFilterCriteria;
import com.draritra.sw.kb.lang.commands.WmiMethodArgument;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.wmi.WindowsPowerShellExecuterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandMetaData(applyToOsFamily = "WINDOWS", order = 0)
public class ProcessListWmiCommand extends WmiCommand<List<ProcessDTO>, ProcessListCommandArguments> {

	private static final DiscoLog log = DiscoLog.getLogger(ProcessListWmiCommand.class);

	private boolean fUsePowershell = Config.get().getBooleanProperty("mid.sa.prefer_powershell", true);

	@Override
	public List<ProcessDTO> execute(ProcessListCommandArguments input) {
		ExecutionContext context = input.getContext();
		WMIProvider wmi = getWmiProvider(context);
		if (wmi == null)
			return null;

		return getProcessList(context, wmi, input.getFilter());
	}

	private List<ProcessDTO> getProcessList(ExecutionContext context, WMIProvider wmi, List<FilterArguments> filtersList) {
		// handle listen on port separately since doing it remotely is expensive
		FilterArguments portFilter = getListensOnPortFilter(filtersList);
		if (portFilter != null) {
			List<ProcessDTO> list = new ArrayList<>();
			ProcessDTO p = context.getCommandManager().getProcessOnPort(Integer.parseInt(portFilter.getFilterValue()), null, context);
			if (p != null) {
				list.add(p);
			}
			return list;
		}

		String whereClause = buildWhereClause(filtersList);

		List<ProcessDTO> list = new ArrayList<>();
		CommandResultTable table;

		// maps between process id to object reference
		// we need this since we might need to run methods on the returned process using the object reference
		// However, the object reference is not part of the process dto
		Map<String, String> processIdToObjRef = new HashMap<>();

		table = wmi.executeQuery("Select * From Win32_Process " + whereClause);

		for (ObjectReference row : table.getRows()) {
			String executablePath = (String) row.getFieldValue("ExecutablePath");
			executablePath = executablePath == null ? "" : executablePath.trim();
			String executable = (String) row.getFieldValue("Name");

			String commandLine = (String) row.getFieldValue("CommandLine");

			ProcessDTO p = new ProcessDTO((String) row.getFieldValue("ProcessId"), (commandLine == null ? "" : commandLine.trim()));
			p.setExecutable(executable.trim());
			p.setExecutablePath(executablePath);

			String parentPid = (String) row.getFieldValue("ParentProcessId");
			p.setParentProcessId(parentPid);
 
			// case where the executable path field is shorter than executable name
			if (executablePath.length() - executable.length() < 0) {
				p.setWorkingDir("");
			} else {
				p.setWorkingDir(executablePath.substring(0, executablePath.length() - executable.length()).trim());
			}

			// calculate the "executable path dir" from the executable path
			String executableDir = "";
			int lastIndexOfSlash = executablePath.lastIndexOf('/');
			int lastIndexOfBackSlash = executablePath.lastIndexOf('\\');
			int maxIndexOfSlash = Math.max(lastIndexOfSlash, lastIndexOfBackSlash);
			if (maxIndexOfSlash > 0) {
				executableDir = executablePath.substring(0, maxIndexOfSlash + 1);
			}
			p.setExecutableDir(executableDir);

			list.add(p);
			processIdToObjRef.put(p.getPid(), row.getObjectReference());
		}
		
		list = filterByRegularExpression(list, filtersList);

		if (filtersList == null || filtersList.isEmpty()) {
			return list;
		}

		int maxProcesses = getMaxProcesses();

		if (list.size() > maxProcesses) {
			log.debugex("Number of processes found (" + list.size() + ") exceeds the max allowed (" + maxProcesses + "). we do not bring addtional information on the processes");
			return list;
		}

		boolean fullInfoRequired = false;
		for (FilterArguments filter : filtersList) {
			if (filter.isBringFullProcessInfo()) {
				fullInfoRequired = true;
				break;
			}
		}

		if (!fullInfoRequired) {
			return list;
		}
		
		if(fUsePowershell && WindowsPowerShellExecuterUtil.get().usePowerShell()){
			// populate details for the process dto using power shell
			for (ProcessDTO proc : list) {
				ProcessWmiCommandUtil.populateProcessUsingPowerShell(context, wmi, proc);
				getProcessUser(context, wmi, proc, processIdToObjRef.get(proc.getPid()));
			}
		}else{
			// populate details for the process dto
			ProcessWmiCommandUtil.putProcessInfo(context, wmi);
			for (ProcessDTO proc : list) {
				ProcessWmiCommandUtil.populateProcessUsingPutFile(wmi, proc);
				getProcessUser(context, wmi, proc, processIdToObjRef.get(proc.getPid()));
			}
		}

		return list;
	}

	private int getMaxProcesses() {
		int maxProcesses = 5;
		String maxProcessesStr = Config.get().getProperty("sa.mid.max_processes");
		if (StringUtil.notNil(maxProcessesStr)) {
			maxProcesses = Integer.parseInt(maxProcessesStr);
		}
		return maxProcesses;
	}

	private List<ProcessDTO> filterByRegularExpression(List<ProcessDTO> processList, List<FilterArguments> filtersList) {
		
		if(filtersList == null)
			return processList;
		
		List<ProcessDTO> list = processList;
		
		for (FilterArguments filter : filtersList) {
			if (!filter.isbUseRegex()) {
				continue;
			}
			
			list = filterByRegularExpression(list, filter);
		}
		
		return list;
	}
	
	private List<ProcessDTO> filterByRegularExpression(List<ProcessDTO> processList, FilterArguments filter) {

		List<ProcessDTO> list = new ArrayList<>();
		ProcessFilterCriteria criteria =  filter.getFilterCriteria();
		
		for (ProcessDTO process : processList ) {
			
			if (criteria.equals(ProcessFilterCriteria.COMMAND_LINE)) {
				if (process.getCommandLine().matches(filter.getFilterValue())) {
					list.add(process);
				}
			} else if (criteria.equals(ProcessFilterCriteria.EXECUTABLE_PATH)) {
				if (process.getExecutablePath().matches(filter.getFilterValue())) {
					list.add(process);					
				}
			} else if (criteria.equals(ProcessFilterCriteria.EXECUTABLE)) {
				if (process.getExecutable().matches(filter.getFilterValue())) {
					list.add(process);					
				}
			} else if (criteria.equals(ProcessFilterCriteria.PARENT_PROCESS_ID)) {
				if (process.getParentProcessId().matches(filter.getFilterValue())) {
					list.add(process);					
				}
			} else if (criteria.equals(ProcessFilterCriteria.WORKING_DIR)) {
				if (process.getWorkingDir().matches(filter.getFilterValue())) {
					list.add(process);					
				}
			} else if (criteria.equals(ProcessFilterCriteria.PROCESS_ID)) {
				if (process.getPid().matches(filter.getFilterValue())) {
					list.add(process);
				}
			}
			
		}
		
		return list;
	}

	private String buildWhereClause(List<FilterArguments> filtersList) {
		if (filtersList == null || filtersList.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder("WHERE ");
		// an AND between the different criteria and an OR between the same criteria

		StringBuilder cmdSb = new StringBuilder();
		StringBuilder execSb = new StringBuilder();
		StringBuilder parentSb = new StringBuilder();
		StringBuilder wDirSb = new StringBuilder();
		StringBuilder pidSb = new StringBuilder();

		boolean foundAtLeastOne = false;
		for (FilterArguments filter : filtersList) {
			// if we are running a regular expression against the process list
			// then it means we need to pull all processes
			if (filter.isbUseRegex()) {
				continue;
			}
			foundAtLeastOne = true;

			ProcessFilterCriteria criteria = filter.getFilterCriteria();
			if (criteria.equals(ProcessFilterCriteria.COMMAND_LINE)) {
				// in wql \ needs to be escaped with \ (\\) and ' needs to be escaped with a backslash \'
				cmdSb.append("CommandLine LIKE '%").append(filter.getFilterValue().replace("\\", "\\\\").replace("'", "\\'")).append("%' OR ");
			} else if (criteria.equals(ProcessFilterCriteria.EXECUTABLE_PATH)) {
				// in wql \ needs to be escaped with \ (\\) and ' needs to be escaped with a backslash \'
				execSb.append("ExecutablePath LIKE '%").append(filter.getFilterValue().replace("\\", "\\\\").replace("'", "\\'")).append("%' OR ");
			} else if (criteria.equals(ProcessFilterCriteria.EXECUTABLE)) {
				// in wql \ needs to be escaped with \ (\\) and ' needs to be escaped with a backslash \'
				execSb.append("Name LIKE '%").append(filter.getFilterValue().replace("\\", "\\\\").replace("'", "\\'")).append("%' OR ");
			} else if (criteria.equals(ProcessFilterCriteria.PARENT_PROCESS_ID)) {
				parentSb.append("ParentProcessId = ").append(filter.getFilterValue()).append(" OR ");
			} else if (criteria.equals(ProcessFilterCriteria.WORKING_DIR)) {
				// TODO: this might not work well since we don't know where the executable ends at
				// in wql \ needs to be escaped with \ (\\) and ' needs to be escaped with a backslash \'
				wDirSb.append("ExecutablePath LIKE '%").append(filter.getFilterValue().replace("\\", "\\\\").replace("'", "\\'")).append("%' OR ");
			} else if (criteria.equals(ProcessFilterCriteria.PROCESS_ID)) {
				pidSb.append("ProcessId = ").append(filter.getFilterValue()).append(" OR ");
			} 
		}
		
		if(!foundAtLeastOne)
			return "";

		if (cmdSb.length() > 0) {
			sb.append("(").append(cmdSb.delete(cmdSb.length() - 4, cmdSb.length())).append(") AND ");
		}
		if (execSb.length() > 0) {
			sb.append("(").append(execSb.delete(execSb.length() - 4, execSb.length())).append(") AND ");
		}
		if (parentSb.length() > 0) {
			sb.append("(").append(parentSb.delete(parentSb.length() - 4, parentSb.length())).append(") AND ");
		}
		if (wDirSb.length() > 0) {
			sb.append("(").append(wDirSb.delete(wDirSb.length() - 4, wDirSb.length())).append(") AND ");
		}
		if (pidSb.length() > 0) {
			sb.append("(").append(pidSb.delete(pidSb.length() - 4, pidSb.length())).append(") AND ");
		}

		// remove the last AND
		sb.delete(sb.length() - 4, sb.length());
		return sb.toString();
	}

	private FilterArguments getListensOnPortFilter(List<FilterArguments> filtersList) {
		if (filtersList != null) {
			for (FilterArguments f : filtersList) {
				if (f.getFilterCriteria() == ProcessFilterCriteria.LISTENS_ON_PORT) {
					return f;
				}
			}
		}

		return null;
	}

	private void getProcessUser(ExecutionContext context, WMIProvider wmi, ProcessDTO process, String objectReference) {
		if (StringUtil.nil(objectReference))
			return;

		// GetOwner will not work on all pid numbers, Skip the processes 0 and 4
		if ((process.getPid().equals("0")) || (process.getPid().equals("4"))) {
			return;
		}

		// Out arguments receiving the username and domain of the process owner.

		List<WmiMethodArgument> methodArgs = new ArrayList<>();
		WmiMethodArgument userName = new WmiMethodArgument();
		userName.setOut(true);

		methodArgs.add(userName);

		WmiMethodArgument domain = new WmiMethodArgument();
		domain.setOut(true);

		methodArgs.add(domain);

		// No need for this CALL in CACHE BEHAVIOR.
		if (wmi.isCacheActive())
			return;
			
		try {
			// this API ("win32_process.getOwner") returns the process owner's
			// name and domain or null.
			wmi.invokeMethod(objectReference, null, "GetOwner", methodArgs);
		} catch (CommandFailureException e) {
			// Failing to find the username should not
			// stop us from collecting the rest of information about the process
			log.debug("GetOwner call failed on " + context.getHostName() + " process ID: " + process.getPid() + ". " + e);
		}
		if (userName.getValue() != null) {
			process.setUserName(userName.getValue());
		}
		if (domain.getValue() != null) {
			process.setDomain(domain.getValue());
		}

	}

	@Override
	public CommandType<List<ProcessDTO>, ProcessListCommandArguments> getCommandType() {
		return CommandType.PROCESS_LIST;
	}

}
