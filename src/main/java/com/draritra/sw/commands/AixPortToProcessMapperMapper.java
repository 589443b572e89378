/*
 * Finds the process that owns a communication port on an AIX host through the context's SSH
 * provider. It first tries rmsock on the port's socket name, if the mid.sa.use_rmsock property
 * allows it and a socket name is present. It falls back to the inherited lsof lookup when rmsock
 * finds no pid or throws a CategorizedException. Failure text collects in a shared StringBuilder
 * that is passed along to the lsof step.
 */
package com.draritra.sw.commands;

import com.glide.util.Log;
import com.quavonia.mid.services.Config;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.providers.SSHProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.glide.util.StringUtil;

public class AixPortToProcessMapperMapper extends AbstractPortToProcessMapper implements PortToProcessMapper {



	@Override
	public void mapPortToProcess(CommunicationPortDTO port, boolean localPort, ExecutionContext context) {

		SSHProvider ssh = (SSHProvider) context.getDiscoveryProvider(ProviderType.SSH);

		if(ssh == null || port == null)
			return;

		StringBuilder rootCauseMessage = new StringBuilder();

		try {
			// The property defaults to true, so rmsock is tried unless it is turned off.
			boolean useRmsock = Config.get().getBooleanProperty("mid.sa.use_rmsock", true);
			if (useRmsock && StringUtil.notNil(port.getSockName()) ) {
				findListeningPortUsingRmsock(port, ssh, rootCauseMessage);
				// If rmsock gave a pid, the search stops. If the pid list is still empty, control
				// falls through to lsof.
				if(!port.getPidList().isEmpty())
					return;
				//Fall back to lsof, if rmsock really had problems and could not get pid.
			}
		}catch (CategorizedException e){
			rootCauseMessage.append(e.getLocalizedMessage());
			Log.error("Failed to get listening process on port "+ port.getPort() + ". Will try LSOF. " + e );
		}

		findProcessByLsof(port, context, rootCauseMessage, localPort);

	}

	private void findListeningPortUsingRmsock(CommunicationPortDTO port, SSHProvider ssh, StringBuilder errorMessage){

		// Exit codes 0 and 1 are both treated as a completed run, so the response text decides the
		// outcome.
		CommandStatusValidator validator = new CommandStatusValidator( new String[]{"0", "1"} );
		String response = ssh.execSuperUser("rmsock " + shellQuote(port.getSockName()) +" tcpcb", validator);
		if(response.equalsIgnoreCase("Can't get process structure")) {
			errorMessage.append("Failed to run rmsock command. Response: "+response);
			return;
		}
		// matches() needs the whole response to fit the pattern. A response containing "cess 4587"
		// yields 4587 as group 1.
		String regex = ".*cess ([0-9]+)?.*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(response);
		if(!m.matches()){
			return;
		}
		if(m.groupCount() == 0){
			return;
		}

		String pid  = m.group(1);

		port.setPid(pid);
	}

	private static String shellQuote(String s) {
		// Wraps the value in single quotes and turns each embedded quote into '\'', so the socket
		// name reaches rmsock as one argument.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
