/*
 * Installs or removes the Nmap package under the MID Server's nmap directory: install downloads
 * the installer from the given URL and runs it (with the Npcap version and the safe scripts list),
 * uninstall runs the installed uninstaller; every output line goes to the output buffer and each
 * run is bounded by the timeout.
 */
package com.quavonia.mid.queue_worker;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.util.IOutputBuffer;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NmapInstaller {

	private final IOutputBuffer fOutput;

	public NmapInstaller(IOutputBuffer output) {
		fOutput = output;
	}

	public void install(String installerUrl, String npcapVersion, String safeScripts, Duration timeout) throws AAutomationException {
		if (StringUtil.nil(installerUrl))
			throw new AutomationIOException("No Nmap installer URL given");
		FileSystem fs = FileSystem.get();
		fs.ensureDirExists(fs.getNmapRootDirPath());
		File installer = new File(fs.getNmapInstallerFilePath());
		fOutput.append("Downloading Nmap installer from " + installerUrl);
		try (InputStream in = new URL(installerUrl).openStream()) {
			Files.copy(in, installer.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AutomationIOException("Could not download the Nmap installer: " + e.getMessage(), e);
		}
		installer.setExecutable(true);

		List<String> cmd = new ArrayList<String>();
		cmd.add(installer.getAbsolutePath());
		cmd.add("--install-dir");
		cmd.add(fs.getNmapRootDirPath());
		if (StringUtil.notNil(npcapVersion)) {
			cmd.add("--npcap-version");
			cmd.add(npcapVersion);
		}
		if (StringUtil.notNil(safeScripts)) {
			cmd.add("--safe-scripts");
			cmd.add(safeScripts);
		}
		run(cmd, timeout);
		fOutput.append("Nmap installed in " + fs.getNmapRootDirPath());
	}

	public void uninstall(Duration timeout) throws AAutomationException {
		File uninstaller = new File(FileSystem.get().getNmapUninstallFilePath());
		if (!uninstaller.isFile())
			throw new AutomationIOException("Nmap is not installed: " + uninstaller.getAbsolutePath() + " not found");
		List<String> cmd = new ArrayList<String>();
		cmd.add(uninstaller.getAbsolutePath());
		run(cmd, timeout);
		fOutput.append("Nmap uninstalled");
	}

	private void run(List<String> cmd, Duration timeout) throws AAutomationException {
		fOutput.append("Running " + String.join(" ", cmd));
		try {
			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = br.readLine()) != null;)
						fOutput.append(line);
				} catch (IOException e) {
					fOutput.append("Output read failed: " + e.getMessage());
				}
			}, "NmapInstaller output");
			reader.setDaemon(true);
			reader.start();
			if (!p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
				p.destroyForcibly();
				throw new AutomationIOException("Timed out after " + timeout.getSeconds() + "s: " + cmd.get(0));
			}
			reader.join(5000);
			if (p.exitValue() != 0)
				throw new AutomationIOException(cmd.get(0) + " failed with exit code " + p.exitValue());
		} catch (IOException e) {
			throw new AutomationIOException("Could not run " + cmd.get(0) + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AutomationIOException("Interrupted while running " + cmd.get(0), e);
		}
	}
}
