/*
 * Runs one command on an existing SSH session through an exec job and keeps the outcome in fields
 * that the getters read after each call. The run resets the results, opens the job with the
 * session's password and prompt, optionally requests a pseudo-terminal, and runs the command with
 * or without a timeout. It then copies out stdout, stderr and exit status. Any step that misses
 * its expected status ends through handleError, and a non-zero exit status marks the run invalid.
 * An instance holds only its latest run's results.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.ssh.api.AutomationTerminalModes;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;

public class SSHExecutor {
	private static final Logger fLogger = LoggerFactory.getLogger(SSHExecutor.class);

	private boolean fValid;
	private String	fStdOut;
	private String	fStdErr;
	private long	fExitStatus;

	/**
	 * -1 means unset: execute then leaves the job's channel timeout alone and runs the command
	 * with no timeout.
	 */
	private long	fCommandTimeoutMS = -1;
	private long	fChannelTimeoutMS = -1;

	public static final String	ERROR_PREFIX			= "Error; job finished with status ";
	public static final int 	DEFAULT_TERMINAL_WIDTH	= 255;
	public static final int 	DEFAULT_TERMINAL_HEIGHT	= 255;

	public SSHExecutor() {
	}
	
	public boolean execute(SNC_SSHSession session, String cmd, boolean useTerminal) 
			throws SSHInvalidSessionException {
		// Clears the previous run's results; fExitStatus is not reset here and is overwritten
		// later in the run.
		init();
	
		if (session.getSession() == null) {
			throw new SSHInvalidSessionException("No SSH session was initialized.");
		}
		
		// Needs a credential on the session. The job gets its password, the session's prompt and
		// the text shown after a rejected password. try-with-resources closes the job on every
		// path, including the early returns.
		try (ExecJob job = session.getSession().getExecJob(session.getCredential().getPassword(),
				session.getPasswordPrompt(), "Sorry, try again.")) {

			if (fChannelTimeoutMS > 0) {
				job.setChannelTimeoutMS(fChannelTimeoutMS);
			}
	
			JobStatus 	jobStatus = job.open();
		    if (jobStatus != JobStatus.OPENED) {
		    	return handleError(session, job, "Error opening SSH exec job");
		    }
		    
		    if (useTerminal) {
		    	// Terminal size comes from MID properties, defaulting to 255 by 255.
		    	int width 	= Config.get().getIntProperty(MIDConfigParameter.SSH_TERMINAL_WIDTH, DEFAULT_TERMINAL_WIDTH);;
		    	int height 	= Config.get().getIntProperty(MIDConfigParameter.SSH_TERMINAL_HEIGHT, DEFAULT_TERMINAL_HEIGHT);
		    	jobStatus = job.getPseudoTerminal(new TerminalInfo("dumb", width, height, new AutomationTerminalModes()));
			    if (jobStatus != JobStatus.TERMINAL_OBTAINED) {
			    	return handleError(session, job, "Error getting pseudo-terminal");
			    }
		    }
		    
		    // A zero or negative timeout runs the command with no timeout argument.
		    if (fCommandTimeoutMS <= 0) {
			    jobStatus = job.execute(cmd);
		    } else {
			    jobStatus = job.execute(cmd, fCommandTimeoutMS);
		    }
		    if (jobStatus != JobStatus.FINISHED) {
		    	return handleError(session, job, "Error running SSH exec job");
		    }
		    
		    fValid 		= true;
		    fStdOut 	= job.getStdOut();
		    fStdErr 	= job.getStdErr();
		    fExitStatus = job.getExitStatus();
		}

	    // on a non-zero exit status, use stdout as stderr or prefix stderr with it
	    if (fExitStatus != 0) {
	    	// Early returns through handleError skip this block, so their stderr keeps the
	    	// ERROR_PREFIX message.
	    	fValid 		= false;
	    	if (StringUtil.nil(fStdErr)) {
	    		fStdErr = fStdOut;
	    	} else if (!StringUtil.nil(fStdOut) && fStdErr.startsWith("Exit status: ")) { 
	    		fStdErr = fStdOut.trim() + " - " + fStdErr;
	    	}
	    }

		return fValid;
	}
	
	public boolean execute(SNC_SSHSession session, String cmd, boolean useTerminal, ShellUtil su) 
			throws SSHInvalidSessionException {
		// su.prependPath edits this builder, using the session and its config; the resulting text
		// is what runs.
		StringBuilder	sb = new StringBuilder(cmd);
		
		su.prependPath(sb, session, session.getConfig());		
		
		return execute(session, sb.toString(), useTerminal);
	}
	
	private boolean handleError(SNC_SSHSession session, ExecJob job, String msg) {
		// Stderr is built from the job's own status and description, and the exit status is read
		// even though the command may not have run.
		fStdErr = ERROR_PREFIX + job.getStatus() + ": " + job.getStatusDescription();	
		fExitStatus = job.getExitStatus();
		fLogger.error(msg + ": " + fStdErr);
		return false;
	}
	
	private void init() {
		fValid 		= false;
		fStdOut 	= null;
		fStdErr 	= null;
	};
	
	public boolean 	isValid() 	  { return fValid; }
	public String 	getStdOut()   { return fStdOut; }
	public String 	getStdErr()   { return fStdErr; }
	public long		getExitStatus(){ return fExitStatus; }
	
	// sets the timeout in milliseconds
	public void setCommandTimeoutMS(long timeoutMS) {
		fCommandTimeoutMS = timeoutMS;
	}
	
	// sets the timeout in milliseconds
	public void setChannelTimeoutMS(long timeoutMS) {
		fChannelTimeoutMS = timeoutMS;
	}
	
	// marks stdout when the shell is not in the supported shell list
	public void setUnsupportedShellInStdOut(boolean unsupportedShell) {
		// Appends to the latest run's stdout, so call it only after execute.
		if (unsupportedShell) {
			fStdOut += " (Shell is not in supported shell list)";
		}
	}
}
