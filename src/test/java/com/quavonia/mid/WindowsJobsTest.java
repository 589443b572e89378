/*
 * Windows jobs against the powershell stand-in (stubs/windows): the agent starts it as its
 * powershell.exe, and it answers for the host winhost1 from data files under the agent's home.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavonia.mid.services.Config;

public class WindowsJobsTest {

	private static File sHome;

	@BeforeClass
	public static void startAgentAndHost() throws Exception {
		AgentHarness.instance();
		sHome = new File(System.getProperty("MID_RUN_DIR"));
		Config.get().setProperty("mid.powershell.path", new File("../../stubs/windows").getCanonicalPath());
		FileUtils.copyDirectory(new File("../../004_installer/home/scripts"), new File(sHome, "scripts"));
		write("windows-hosts/winhost1/accounts", "CORP\\admin:s3cret\n");
		write("windows-hosts/winhost1/wmi/Win32_ComputerSystem", "Name=WINHOST1\nDomain=corp.example\n");
		write("windows-hosts/winhost1/wmi/Win32_OperatingSystem", "Caption=Windows Server 2019\nVersion=10.0.17763\n");
	}

	private static File write(String path, String content) throws Exception {
		File f = new File(sHome, path);
		FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
		return f;
	}

	@Test
	public void powershellRunsTheScriptOnTheHost() throws Exception {
		File script = write("os.ps1", "$os = Get-WmiObject -Class Win32_OperatingSystem -ComputerName winhost1 -credential $cred\n"
				+ "Write-Output $os.Caption\n");
		String id = AgentHarness.queue("Powershell", "os", "winhost1", "<parameters><parameter name=\"MIDScriptFile\" value=\""
				+ script.getPath() + "\"/></parameters>");
		Map<String, String> answer = AgentHarness.response(id);
		assertTrue(answer.get("payload"), answer.get("payload").contains("Windows Server 2019"));
	}
}
