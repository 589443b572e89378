/*
 * Decides whether a shell command or its scripts need privilege escalation, and if they do,
 * rewrites the command through a privileged command processor. One processor is shared per SSH
 * session; it is built under the session's lock by probing candidate commands on the host. The
 * cached affinity is tried first, then the configured list, or the provider's default when that
 * list is empty. Affinity changes are posted back through the shared remote info object. Each
 * buildCommand call accumulates warnings and the terminal and whole-command flags, which callers
 * read afterwards and pass to the probe with propagateWarning.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.StringUtil;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.priv_command.PrivilegedCommand;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class PrivilegedCommandRequest
{

	protected final SNC_SSHConfig fConfig;

	protected final SNC_SSHSession fSession;

	/**
	 * Collects text from both buildProcessor and each processor result; propagateWarning reports
	 * it all at once.
	 */
	protected StringBuilder fWarning;

	/**
	 * Only ever OR-ed with processor results, so once true it stays true, except on the
	 * InvalidCommandException path, which resets it.
	 */
	protected boolean fNeedTerminal;

	protected boolean fRunWholeCommandPrivileged;

	protected PrivilegedCommandProcessor fProcessor;

	/**
	 * Sticky: once needProcessor finds a reason, later calls return true without rescanning.
	 */
	protected boolean fNeedProcessor;

	private PrivilegedCommandProvider fPrivProvider;

	public static final String DEFAULT_PRIVILEGED_COMMAND = "sudo"; //$NON-NLS-1$

	/**
	 * Static and shared by all requests; every post synchronizes on it, so concurrent requests
	 * send their affinity updates one at a time.
	 */
	protected static MIDServerInfoRemote fRemoteInfo = new MIDServerInfoRemote();

	private static final Logger fLogger = LoggerFactory.getLogger(PrivilegedCommandRequest.class);

	/**
	 * fRunWholeCommandPrivileged and fNeedProcessor start false. fProcessor stays null until
	 * buildCommand fetches the session's processor.
	 */
	public PrivilegedCommandRequest(SNC_SSHConfig sshConfig, SNC_SSHSession session, PrivilegedCommandProvider provider)
	{
		fConfig                = sshConfig;
		fSession               = session;
		fWarning               = new StringBuilder();
		fNeedTerminal          = false;
		fPrivProvider          = provider;
	}

	protected PrivilegedCommandProcessor buildProcessor() throws SSHInvalidSessionException
	{
		String   midServerId  = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
		// Insertion order makes the affinity the first candidate, and an equal command from the
		// list is not added a second time.
		Set<PrivilegedCommand> commandSet = new LinkedHashSet<PrivilegedCommand>();
		
		String affinitySysId = fConfig.getPrivilegedCommandAffinity();
		PrivilegedCommand affinity = fPrivProvider.getPrivCommandById(affinitySysId);
		// A non-empty affinity id that the provider cannot resolve is stale, so the instance is
		// told to delete it.
		if(affinity == null) {
			if(StringUtil.notNil(affinitySysId)) {
				synchronized(fRemoteInfo) {
					fRemoteInfo.postPrivilegedCommandAffinity(fConfig.getIP().getAddressAsString(), affinitySysId, midServerId, "DeletePrivAffinity"); //$NON-NLS-1$
				}
			}
		}else {
			commandSet.add(affinity);
		}
		
		List<PrivilegedCommand> privCommands = fPrivProvider.getPrivCommands();
		if(privCommands.isEmpty()) {
			commandSet.add(fPrivProvider.getDefaultPrivilegedCommand());
		}else {
			commandSet.addAll(privCommands);
		}
		
		// The first candidate the host accepts wins. Candidates after it are never probed.
		for (PrivilegedCommand command : commandSet) {
			String privilegedCommand = command.getCommand();
			String passwordPrompt    = command.getPasswordPrompt();
			fLogger.debug("Trying privileged command: " + privilegedCommand); //$NON-NLS-1$
			PrivilegedCommandProcessor result = buildProcessorFromType(privilegedCommand);
			result.setPrivilegedCommand(privilegedCommand);
			if(StringUtil.notNil(passwordPrompt)) {
				result.setPasswordPrompt(passwordPrompt);
			}
			boolean hasPrivilegedCommand = false;
			try {
				hasPrivilegedCommand = result.detectPrivilegedCommand();
				if(hasPrivilegedCommand) {
					// An update is posted only when the winning command differs from the current
					// affinity, so a confirmed affinity causes no remote call.
					if(affinity == null || !privilegedCommand.equals(affinity.getCommand())) {
						synchronized(fRemoteInfo) {
							fRemoteInfo.postPrivilegedCommandAffinity(fConfig.getIP().getAddressAsString(), command.getSysId(), midServerId, "UpdateOrInsertPrivAffinity"); //$NON-NLS-1$
						}
					}
					result.setDisablePrivilegeCheck(fConfig.isPrivilegeCheckDisabled());
					return result;
				}else {
					fLogger.debug("Command " + privilegedCommand + " is not configured on this host for the current user;\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch(NullPointerException | Error e) {
				throw e;
			} catch (Exception e) {
				fLogger.debug(e.getMessage());
			}
			// If the affinity command was probed and not accepted, its affinity record is deleted
			// before the next candidate is tried.
			if(affinity != null  && privilegedCommand.equals(affinity.getCommand()) && StringUtil.notNil(command.getSysId())) {
				synchronized(fRemoteInfo) {
					fRemoteInfo.postPrivilegedCommandAffinity(fConfig.getIP().getAddressAsString(), affinity.getSysId(), midServerId, "DeletePrivAffinity"); //$NON-NLS-1$
				}
			}
		}
		
		fWarning.append("No supported privileged command found, running as current user;\n"); //$NON-NLS-1$
		// The fallback runs as the current user, and the warning above tells the probe so.
		return new NoPrivilegeProcessor(fSession);
	}

	public boolean isTerminalNeeded()
	{
		return fNeedTerminal;
	}

	public boolean isWholeCommandPrivileged()
	{
		return fRunWholeCommandPrivileged;
	}

	public boolean propagateWarning(AProbe probe)
	{
		// Returns whether any warning text existed, and appends it to the probe only in that case.
		boolean hasWarn = StringUtil.notNil(fWarning.toString());
		if(hasWarn) {
			probe.appendWarning(fWarning.toString());
		}
		return hasWarn;
	}

	/**
	 * The command builder is modified in place by the processor; callers read it after this
	 * returns.
	 */
	public void buildCommand(
			final ShellUtil shellUtil,
			final List<ShellScript> scripts,
			final StringBuilder command) throws SSHInvalidSessionException
			{
		if(!needProcessor(scripts, command)){
			return;
		}
		// The null check and creation happen under the session lock, so concurrent requests on one
		// session build the processor only once.
		synchronized(fSession.getPCPLock()) {
			fProcessor = fSession.getPrivilegedCommandProcessor();
			if(fProcessor == null) {
				fSession.setPrivilegedCommandProcessor(buildProcessor());
			}
		}
		// Read again outside the lock because the local copy is still null when this call created
		// the processor.
		fProcessor = fSession.getPrivilegedCommandProcessor();
		try{
			PrivilegedCommandProcessor.PrivilegedCommandResult result = fProcessor.handlePrivilegedCommand(command, scripts, fConfig);
			if(StringUtil.notNil(result.getWarningMessage()))
				fWarning.append(result.getWarningMessage());
			fNeedTerminal           |= result.getNeedsTerminal();
			// When the configuration requires sudo but the processor found no sudo use in the
			// command, the whole command is marked to run privileged.
			if(!result.isSudoDetected() && fConfig.isMustSudo())
				fRunWholeCommandPrivileged = true;
		}catch(InvalidCommandException e){
			// On an invalid command, the command is processed without privilege, and the whole
			// command is then run privileged without a terminal.
			try {
				new NoPrivilegeProcessor(fSession).handlePrivilegedCommand(command, scripts, fConfig);
			} catch (InvalidCommandException e1) {
				throw new IllegalArgumentException(e1);
			}
			fNeedTerminal              = false;
			fRunWholeCommandPrivileged = true;
		}
		// With mandatory sudo, any scripts are run from a file.
		if (fConfig.isMustSudo() && !scripts.isEmpty()) 
			shellUtil.setRunInFile(true);
			}

	/**
	 * Checks in order: the cached result, the mandatory-sudo setting, the command text, then each
	 * script. It stops at the first match.
	 */
	public boolean needProcessor(final List<ShellScript> scripts, final StringBuilder command) {
		if(fNeedProcessor){
			return true;
		}
		if(fConfig.isMustSudo()){
			fNeedProcessor = true;
			return true;
		}
		if(needProcessorForString(command)){
			fNeedProcessor = true;
			return true;
		}else{
			for (ShellScript script : scripts) {
				if(needProcessorForString(script.getScript())){
					fNeedProcessor = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A match on either the preprocess pattern or the plain privileged command pattern is enough.
	 */
	private boolean needProcessorForString(StringBuilder string){
		Matcher mat = PrivilegedCommandProcessor.PAT_PRIVILEGED_COMMAND_PREPROCESS.matcher(string);
		if(mat.find())
			return true;
		mat = PrivilegedCommandProcessor.PAT_PRIVILEGED_COMMAND.matcher(string);
		if(mat.find())
			return true;
		return false;
	}

	protected PrivilegedCommandProcessor buildProcessorFromType(String command) {
		// Only an exact match after trimming selects the sudo processor. For example, " sudo "
		// gives SudoProcessor, but "sudo -n" gets the generic processor.
		if(command.trim().equals(DEFAULT_PRIVILEGED_COMMAND)){
			return new SudoProcessor(fSession);
		}
		return new GenericPrivilegedCommandProcessor(fSession);
	}
}
