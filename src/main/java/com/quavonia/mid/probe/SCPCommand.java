/*
 * Copies a file or directory tree from a source host to a target host by staging it in a fresh
 * local temp directory. Both transport paths follow the same order: setup validates parameters and
 * fills the fields, makeTempDir creates the staging folder, the download fills it, the upload
 * walks it, and cleanup deletes it. The SNC path or the older SSHConfig path is chosen by
 * useSNC(). The outcome is reported only through fErrorString, which each step may overwrite,
 * followed by createOutputResult(null).
 */
package com.quavonia.mid.probe;

import com.glide.util.FileUtil;
import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.ssh.SSHConfig;
import com.quavonia.mid.probe.ssh.SSHGetFileOperation;
import com.quavonia.mid.probe.ssh.SSHPutFileOperation;
import com.quavonia.mid.probe.util.LocalIPs;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SCPClient;

import java.io.File;
import java.io.IOException;
import java.util.Map;

@Deprecated
public class SCPCommand extends SSHCommand {
	
	private static final Logger fLogger = LoggerFactory.getLogger(SCPCommand.class);
	
	private static final String TARGET = "target";
	private static final String FROM_FILE = "from_file";
	private static final String TO_FILE = "to_file";
	private static final String IS_DIRECTORY = "is_directory";
	
	/**
	 * Holds the per-run staging directory, which is null until makeTempDir runs. Upload paths are
	 * computed relative to it.
	 */
	private File fTempDir;
	
	private IPAddressV4 fSourceIP;
	private IPAddressV4 fTargetIP;
	
	private String fSourceFilePath;
	private String fTargetFilePath;
	
	/**
	 * Only the exact lowercase string "true" in is_directory sets this flag. "True" or a missing
	 * value leaves it false.
	 */
	private boolean fIsDirectory;

	
	public SCPCommand(Map<String, String> parameters) {
		super(parameters);
	}
	
	@Override
	public void probe() 
		throws AutomationAuthenticationException, CommandException, AutomationIOException, 
			UnknownException, InvalidComponentParameterException {
		if (useSNC()) {
			probeSNC();
		} else {
			probeJ2SSH();
		}
	}
	
	public void probeJ2SSH() {
		
		if (!setup()) {
			createOutputResult(null);
			return;
		}
		
		if (!makeTempDir()) {
			createOutputResult(null);
			return;
		}
		
		if (getFiles()) {
			putFiles();
		}
		
		cleanUpTempDir();
		
		createOutputResult(null);
	}

	private boolean setup() {
		// A null from IPAddressV4.get means the source could not be resolved. The probe then ends
		// with that message before any directory is created.
		fSourceIP = IPAddressV4.get(fSource);
		
		if (fSourceIP == null) {
			fErrorString = "Cannot resolve source: " + fSource;
			return false;
		}
		
		String target = getParameter(TARGET);
		
		fTargetIP = IPAddressV4.get(target);
		
		if (fTargetIP == null) {
			fErrorString = "Cannot resolve target: " + target;
			return false;
		}
		
		fSourceFilePath = getParameter(FROM_FILE);
		
		if (StringUtil.nil(fSourceFilePath)) {
			fErrorString = "Missing '" + FROM_FILE + "' parameter";
			return false;
		}
		
		fTargetFilePath = getParameter(TO_FILE);
		
		if (StringUtil.nil(fTargetFilePath)) {
			fErrorString = "Missing '" + TO_FILE + "' parameter";
			return false;
		}
		
		String isDir = getParameter(IS_DIRECTORY);
		
		if ("true".equals(isDir)) {
			fIsDirectory = true;
		}
		
		return true;
	}
	
	private boolean makeTempDir() {
		// Guid.generate gives each run its own folder name, so concurrent copies do not share a
		// staging area.
		String dirName = "scp" + Guid.generate(this) + ".dir";
		
		fTempDir = new File(FileUtil.getTempDir(), dirName);
		
		// mkdir returns false if the folder already exists or its parent is missing. In that case
		// the caller stops before any transfer.
		boolean result = fTempDir.mkdir();
		
		if (!result) {
			fErrorString = "Unable to create temp directory: " + fTempDir.getAbsolutePath();
		}
		
		return result;
	}
	
	private void cleanUpTempDir() {
		// Covers runs where no staging directory was created.
		if (fTempDir == null) {
			return;
		}
		
		File[] temp = fTempDir.listFiles();
		
		try {
			for (int i = 0; i < temp.length; i++) {
				// Each child tree is deleted depth-first, because File.delete cannot remove a
				// directory that still has entries.
				deleteTree(temp[i]);
			}
			
			fTempDir.delete();
		} catch (Exception e) {
			fErrorString = "File or Directory deletion failed: " + e.getMessage();
		}
	}
	
	private void deleteTree(File entry) {
		File[] children = entry.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteTree(children[i]);
			}
		}
		entry.delete();
	}
	
	private boolean getFiles() {
		// Downloads from the source host on the default SSH port into fTempDir.
		SSHConfig config = new SSHConfig(this, fSourceIP.toString(), ISSHConstants.DEFAULT_SSH_PORT);
		
		SSHGetFileOperation gfo = new SSHGetFileOperation(config);
		
		gfo.setAgentName(getAgentName());
		
		gfo.setDest(fTempDir);
		gfo.setSrcPath(fSourceFilePath);
		gfo.setIsDirectory(fIsDirectory);
		
		gfo.run();
		
		// Success means the operation left a null or empty error message. That same message is
		// copied into fErrorString even on success.
		boolean result = StringUtil.nil(gfo.getErrorMsg());
		fErrorString = gfo.getErrorMsg();
		
		return result;
	}
	
	private void putFiles() {
		if (!putFiles(fTempDir)) {
			return;
		}
	}
	
	private boolean putFiles(File entry) {
		// a directory of this path exists on local system via the call to getFiles
		File[] fileEntries = entry.listFiles();
		
		// The recursion stops at the first failed upload and leaves the remaining entries
		// untouched.
		for (int i = 0; i < fileEntries.length; i++) {
			boolean ok = true;
			
			if (fileEntries[i].isFile()) {
				ok = putFile(fileEntries[i]);
			} else if (fileEntries[i].isDirectory()) {
				ok = putFiles(fileEntries[i]);
			}
			
			if (!ok) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean putFile(File entry) {
		SSHConfig config = new SSHConfig(this, fTargetIP.toString(), ISSHConstants.DEFAULT_SSH_PORT);
		
		SSHPutFileOperation pfo = new SSHPutFileOperation(config);
		
		pfo.setAgentName(getAgentName());
		pfo.setSource(entry.getAbsoluteFile());
		
		// If a directory, then use the target parameter as the root 
		// and join with the rest of the full path not inclusive of
		// the temporary directory.
		String target = null;
		
		if (fIsDirectory) {
			// The temp-directory prefix is stripped from the path and the remainder is appended to
			// to_file. For example, with temp /tmp/scpA.dir, entry /tmp/scpA.dir/logs/a.txt and
			// to_file /opt/dst, the result is /opt/dst/logs/a.txt. Backslashes become slashes so
			// Windows local paths still form a remote path.
			target = fTargetFilePath + entry.getAbsolutePath().substring(fTempDir.getAbsolutePath().length()).replace("\\", "/");
		} else {
			// In single-file mode every staged file goes to the same to_file path.
			target = fTargetFilePath;
		}
		
		pfo.setDestPath(target);
		pfo.setIsDirectory(fIsDirectory);
		
		pfo.run();
		
		if (StringUtil.notNil(pfo.getErrorMsg())) {
			fErrorString = pfo.getErrorMsg();
			return false;
		}
		
		return true;
	}

	
	
	public void probeSNC() 
		throws AutomationAuthenticationException, CommandException, AutomationIOException, 
			UnknownException, InvalidComponentParameterException {
		
		if (!setup()) {
			createOutputResult(null);
			return;
		}
		
		if (!makeTempDir()) {
			createOutputResult(null);
			return;
		}
		
		// The finally block removes the staging folder even when a transfer throws.
		try {
			if (getFilesSNC()) {
				putFilesSNC();
			}
		} finally {
			cleanUpTempDir();
		}
		
		createOutputResult(null);
	}

	
	private boolean getFilesSNC() 
		throws AutomationAuthenticationException, CommandException, AutomationIOException, UnknownException
	{
		boolean success = false;
		
		SNC_SSHConfig sshConfig = new SNC_SSHConfig(this);
		boolean isLocal = LocalIPs.get().isLocalIP(sshConfig.getIP());
		
		fDebug = sshConfig.isDebugLogging();
		debug("Using SNC SSH...");
		
		ConnectionWrapper<SNC_SSHSession> wrapper = null;
		try {
			wrapper = getSession(sshConfig);
			if (!isSessionOk(wrapper))
				return false;
			
			// When the configured SSH address is one of this machine's own IPs and the copy is a
			// single file, the file is copied straight into staging without a session transfer.
			if (isLocal && !fIsDirectory) {
				// A local single-file source is copied directly into the temp directory
				File source = new File(fSourceFilePath);                  // from_file
				File dest = new File(fTempDir, source.getName());         // temp_dir/file_name_from_source
				FileUtil.copyFile(source, dest);
			} else {
				SCPClient client = wrapper.getConnection().getSession().getSCPClient();
				// The flag passed to get is the inverse of fIsDirectory.
				client.get(fTempDir.getAbsolutePath(), fSourceFilePath, !fIsDirectory);
			}
			success = true;
		} catch (IOException e) {
			setErrorSNC("Exception thrown while retrieving files", e);
		} finally {
			// returnSession runs on every exit, including the early return after a failed session
			// check.
			returnSession(wrapper);
		}
		
		return success;
	}
 
	private boolean putFilesSNC() 
		throws AutomationAuthenticationException, CommandException, AutomationIOException, 
			UnknownException, InvalidComponentParameterException {
		
		SNC_SSHConfig sshConfig = new SNC_SSHConfig(this);
		
		// Reuses the source-derived config but points it at the target address. Locality is then
		// judged against the target.
		sshConfig.setIPAddress(fTargetIP);
		boolean isLocal = LocalIPs.get().isLocalIP(sshConfig.getIP());
		
		fDebug = sshConfig.isDebugLogging();
		debug("Using SNC SSH...");
		
		ConnectionWrapper<SNC_SSHSession> wrapper = getSession(sshConfig);
		
		try {
			if (!isSessionOk(wrapper))
				return false;
			
			// Uploads the whole staging tree through a single SCP client.
			putFilesSNC(fTempDir, 
						wrapper.getConnection().getSession().getSCPClient(),
						isLocal);
			
		} catch (IOException e) {
			setErrorSNC("Exception thrown while putting files", e);
		} finally {
			returnSession(wrapper);
		}
		return true;
	}

	
	private void setErrorSNC(String message, Exception e)
	{
		fLogger.error(message, e);
		// Stores the message in the form "message: exception message" after logging the full
		// exception.
		fErrorString = String.format("%s: %s", message, e.getMessage());
	}
	
	private void putFilesSNC(File entry, SCPClient client, boolean isLocal) 
		throws IOException, InvalidComponentParameterException {
		// A directory of this path exists on local system via the call to getFiles
		File[] fileEntries = entry.listFiles();
		for (int i = 0; i < fileEntries.length; i++) {
			if (fileEntries[i].isFile()) 
				putFileSNC(fileEntries[i], client, isLocal);
			else if (fileEntries[i].isDirectory())
				putFilesSNC(fileEntries[i], client, isLocal);
		}
	}
	
	private void putFileSNC(File entry, SCPClient client, boolean isLocal) 
		throws IOException, InvalidComponentParameterException {
		// If a directory, then use the target parameter as the root
		// and join with the rest of the full path not inclusive of
		// the temporary directory.
		String target = null;
		if (fIsDirectory) {
			target = fTargetFilePath + entry.getAbsolutePath().substring(fTempDir.getAbsolutePath().length()).replace("\\", "/");
		} else {
			target = fTargetFilePath;
		}
		
		if(isLocal) {
			// For a local target the staged file is copied to the computed path on this machine's
			// file system.
			FileUtil.copyFile(entry, new File(target));
		} else {
			// This check runs before each remote put. The exception is not an IOException, so it
			// escapes putFilesSNC and probeSNC after the staging folder is cleaned up.
			if(getBooleanParameter("preserve_attributes"))
				throw new InvalidComponentParameterException("Parameter preserve_attributes is not currently supported in SCPCommand probes. Consider using SCPRelay instead.");
			client.put(entry.getAbsolutePath(), target);
		}
	}
}
