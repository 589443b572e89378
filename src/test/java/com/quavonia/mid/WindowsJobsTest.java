/*
 * Windows jobs against the powershell stand-in (stubs/windows): the agent starts it as its
 * powershell.exe, and it answers for the host winhost1 from data files under the agent's home.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cim.CimServerStandIn;

import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.services.Config;

public class WindowsJobsTest {

	private static File sHome;
	private static CimServerStandIn sCim;
	private static int sCimPort;

	@BeforeClass
	public static void startAgentAndHost() throws Exception {
		AgentHarness.instance();
		sHome = new File(System.getProperty("MID_RUN_DIR"));
		Config.get().setProperty("mid.powershell.path", new File("../../stubs/windows").getCanonicalPath());
		// the agent's script sync makes the scripts folder at start and reconciles it with the
		// instance's (empty) list: the scripts go in after it
		for (int i = 0; i < 120 && !new File(sHome, "scripts").isDirectory(); i++)
			Thread.sleep(500);
		Thread.sleep(2000);
		FileUtils.copyDirectory(new File("../../home/scripts"), new File(sHome, "scripts"));
		write("windows-hosts/winhost1/accounts", "CORP\\admin:s3cret\n");
		write("windows-hosts/winhost1/wmi/Win32_ComputerSystem", "Name=WINHOST1\nDomain=corp.example\n");
		write("windows-hosts/winhost1/wmi/Win32_OperatingSystem", "Caption=Windows Server 2019\nVersion=10.0.17763\n");
		Map<String, String> cred = new HashMap<String, String>();
		cred.put("type", "windows");
		cred.put("name", "refused");
		cred.put("order", "100");
		cred.put("user_name", "CORP\\guest");
		cred.put("password", "wrong");
		AgentHarness.instance().insert("discovery_credentials", cred);
		cred.put("name", "admin");
		cred.put("order", "200");
		cred.put("user_name", "CORP\\admin");
		cred.put("password", "s3cret");
		AgentHarness.instance().insert("discovery_credentials", cred);
		// CIM: a refused credential (tag cimwrong) comes before the right one, which CimProbe must then try
		cred.put("type", "cim");
		cred.put("name", "cim wrong");
		cred.put("order", "100");
		cred.put("tag", "cimwrong");
		cred.put("user_name", "cimuser");
		cred.put("password", "nope");
		AgentHarness.instance().insert("discovery_credentials", cred);
		cred.remove("tag");
		cred.put("name", "admin");
		cred.put("order", "200");
		cred.put("password", "cimpass");
		AgentHarness.instance().insert("discovery_credentials", cred);
		CredentialsProviderFactory.getCredentialsProvider().init();
		write("cim/accounts", "cimuser:cimpass\n");
		write("cim/root/cimv2/CIM_ComputerSystem", "Name=esx1\nCaption=ESX host\n->CIM_Processor=CPU0\n\nName=esx2\nCaption=other\n");
		write("cim/root/cimv2/CIM_Processor", "DeviceID=CPU0\nName=Xeon Gold 6130\n\nDeviceID=CPU1\nName=Other CPU\n");
		sCim = new CimServerStandIn(new File(sHome, "cim"));
		sCimPort = sCim.start(0);
	}

	private static File write(String path, String content) throws Exception {
		File f = new File(sHome, path);
		FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
		return f;
	}

	/** Runs a script file through the Powershell topic against a host and returns the answer's payload. */
	private static String powershell(String host, String script) throws Exception {
		File f = write("script_" + System.nanoTime() + ".ps1", script);
		String id = AgentHarness.queue("Powershell", "script", host, "<parameters><parameter name=\"MIDScriptFile\" value=\""
				+ f.getPath() + "\"/></parameters>");
		return AgentHarness.response(id).get("payload");
	}

	@Test
	public void powershellRunsTheScriptOnTheHostWithTheWindowsCredential() throws Exception {
		String payload = powershell("winhost1", "$os = Get-WmiObject -Class Win32_OperatingSystem -ComputerName winhost1 -credential $cred\n"
				+ "Write-Output $os.Caption\nWrite-Output $cred.UserName\n");
		assertTrue(payload, payload.contains("Windows Server 2019"));
		assertTrue(payload, payload.contains("CORP\\admin"));
	}

	@Test
	public void windowsProbeRunsTheScriptOnAPooledSession() throws Exception {
		String id = AgentHarness.queue("WindowsProbe", "os", "winhost1", "<parameters><parameter name=\"os.ps1\" value=\""
				+ "$cs = Get-WmiObject -Class Win32_ComputerSystem -ComputerName $computer -Credential $cred&#10;"
				+ "Write-Output (&quot;&lt;info&gt;&lt;name&gt;&quot; + $cs.Name + &quot;&lt;/name&gt;&lt;/info&gt;&quot;)\"/></parameters>");
		String payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("<name>WINHOST1</name>"));
	}

	/** Queues a message of the topic with WMI_FetchData fields for winhost1 and returns the answer's payload. */
	private static String fetch(String topic, String fields) throws Exception {
		return AgentHarness.response(AgentHarness.queue(topic, "fetch", "winhost1", "<parameters><parameter name=\"WMI_FetchData\" "
				+ "value=\"" + fields + "\"/></parameters>")).get("payload");
	}

	@Test
	public void windowsProbeFetchesWmiFields() throws Exception {
		String payload = fetch("WindowsProbe", "Win32_OperatingSystem.Caption,root\\cimv2\\Win32_ComputerSystem.Domain");
		assertTrue(payload, payload.contains("<Win32_OperatingSystem><Caption>Windows Server 2019</Caption></Win32_OperatingSystem>"));
		assertTrue(payload, payload.contains("<Win32_ComputerSystem><Domain>corp.example</Domain></Win32_ComputerSystem>"));
	}

	/** Runs CimProbe against the CIM stand-in (its port, namespace root/cimv2) with more parameters; returns the answer's payload. */
	private static String cimProbe(String parameters) throws Exception {
		return AgentHarness.response(AgentHarness.queue("CimProbe", "cim", "127.0.0.1", "<parameters><parameter name=\"port\" value=\""
				+ sCimPort + "\"/><parameter name=\"namespace\" value=\"root/cimv2\"/>" + parameters + "</parameters>")).get("payload");
	}

	@Test
	public void cimProbeModernFollowsAnAssociation() throws Exception {
		String payload = cimProbe("<parameter name=\"cim_version\" value=\"modern\"/><parameter name=\"schema\" value=\"HTTP\"/>"
				+ "<parameter name=\"statements\" value=\"CIM_ComputerSystem[Name='esx1'].CIM_Processor\"/>");
		assertTrue(payload, payload.contains("Xeon Gold 6130"));
		assertFalse(payload, payload.contains("Other CPU"));
	}

	@Test
	public void cimProbeLegacyEnumeratesInstances() throws Exception {
		String payload = cimProbe("<parameter name=\"schema\" value=\"http\"/>"
				+ "<parameter name=\"queries\" value=\"CIM_ComputerSystem.CIM_Processor\"/>");
		assertTrue(payload, payload.contains("Xeon Gold 6130"));
	}

	@Test
	public void remoteRunnerRunsTheGeneratedScriptOnTheHost() throws Exception {
		AgentHarness.scriptInclude("GenerateWMIScriptJS", "g_probe.addScript(\"WScript.Echo('os: ' + '\" + g_probe.getParameter('wanted') + \"');\");");
		MIDScriptIncludes.fScriptIncludeNames.clear();
		String id = AgentHarness.queue("RemoteRunner", "remote", "winhost1", "<parameters><parameter name=\"wanted\" value=\"caption\"/></parameters>");
		String payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("os: caption"));
		// a host that does not answer
		id = AgentHarness.queue("RemoteRunner", "remote", "winhost2", "<parameters><parameter name=\"wanted\" value=\"caption\"/></parameters>");
		payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("could not connect to winhost2"));
	}

	/** Tests a Windows credential through the CommandPipeline topic with the given protocol. */
	private static String testCredential(String protocol, String password) throws Exception {
		String id = AgentHarness.queue("CommandPipeline", "test credential", "winhost1", "<parameters>"
				+ "<parameter name=\"windows_management_protocol\" value=\"" + protocol + "\"/><automation_pipeline>"
				+ "<automation_pipeline_command type=\"TestCredentialCommand\"><credential_data>{\"type\":\"windows\","
				+ "\"user_name\":\"CORP\\\\admin\",\"password\":\"" + password + "\"}</credential_data>"
				+ "</automation_pipeline_command></automation_pipeline></parameters>");
		return AgentHarness.response(id).get("payload");
	}

	@Test
	public void windowsCredentialTestsOverWmiAndWinRM() throws Exception {
		String payload = testCredential("wmi", "s3cret");
		assertTrue(payload, payload.contains("<output>success</output>"));
		payload = testCredential("winrm", "wrong");
		assertFalse(payload, payload.contains("<output>success</output>"));
		assertTrue(payload, payload.contains("Unable to authenticate to host winhost1 using WinRM"));
	}

	@Test
	public void powershellErrors() throws Exception {
		String payload = powershell("winhost1", "throw 'disk not found'\n");
		assertTrue(payload, payload.contains("<error>disk not found"));
		// the agent's own account cannot reach a host that does not answer either
		payload = powershell("winhost2", "Write-Output never\n");
		assertTrue(payload, payload.contains("auth_error") || payload.contains("RPC server is unavailable"));
		assertFalse(payload, payload.contains("never"));
		// a host that refuses every credential refuses the agent's own account too
		write("windows-hosts/winhost3/accounts", "CORP\\other:x\n");
		write("windows-hosts/winhost3/wmi/Win32_ComputerSystem", "Name=WINHOST3\n");
		payload = powershell("winhost3", "$cs = Get-WmiObject -Class Win32_ComputerSystem -ComputerName winhost3 -credential $cred\n"
				+ "Write-Output $cs.Name\n");
		assertTrue(payload, payload.contains("auth_error"));
		assertFalse(payload, payload.contains("WINHOST3"));
	}

	@Test
	public void admePowershellRunsTheScriptThroughTheWmiLauncher() throws Exception {
		File f = write("adme_" + System.nanoTime() + ".ps1", "$os = runOnTarget { Get-WmiObject -Class Win32_OperatingSystem }\n"
				+ "Write-Output ('{\"caption\":\"' + $os.Caption + '\",\"max\":\"' + $env:SNC_max_result_payload_size + '\"}')\n");
		String id = AgentHarness.queue("ADMEPowershell", "adme", "winhost1", "<parameters><parameter name=\"MIDScriptFile\" value=\""
				+ f.getPath() + "\"/></parameters>");
		String payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("\"caption\":\"Windows Server 2019\""));
		assertTrue(payload, payload.contains("\"max\":\"4194304\""));
	}

	@Test
	public void wmiRunnerRunsTheGeneratedWqlScriptThroughPowershell() throws Exception {
		AgentHarness.scriptInclude("GenerateWQLScriptPS1", "g_probe.addScript('Get-WmiObject -Query \"' + g_probe.getParameter('wql')"
				+ " + '\" -ComputerName $computer -Credential $cred | Format-List');");
		MIDScriptIncludes.fScriptIncludeNames.clear();
		String id = AgentHarness.queue("WMIRunner", "wql", "winhost1", "<parameters><parameter name=\"wql\" "
				+ "value=\"SELECT Caption, Version FROM Win32_OperatingSystem\"/></parameters>");
		String payload = AgentHarness.response(id).get("payload");
		assertTrue(payload, payload.contains("Caption : Windows Server 2019"));
		assertTrue(payload, payload.contains("Version : 10.0.17763"));
	}

	@Test
	public void cimProbeRefusesAWrongCredential() throws Exception {
		String payload = cimProbe("<parameter name=\"cim_version\" value=\"modern\"/><parameter name=\"schema\" value=\"HTTP\"/>"
				+ "<parameter name=\"credential_tag\" value=\"cimwrong\"/><parameter name=\"statements\" value=\"CIM_ComputerSystem\"/>");
		assertTrue(payload, payload.contains("Authentication failed for user cimuser"));
		assertFalse(payload, payload.contains("esx1"));
	}

	@Test
	public void processPlanRunsItsPowershellStep() throws Exception {
		String id = java.util.UUID.randomUUID().toString().replace("-", "");
		Map<String, String> row = new HashMap<String, String>();
		row.put("state", "ready");
		row.put("sys_id", id + "s");
		row.put("plan", "{\"id\":\"sub\",\"operations\":[{\"type\":\"powershell\",\"id\":\"sub1\",\"inputs\":{\"command\":\"Write-Output sub\"}}],\"next\":0}");
		AgentHarness.instance().insert("sys_flow_context", new HashMap<String, String>(row));
		row.put("sys_id", id);
		row.put("plan", "{\"id\":\"" + id + "\",\"operations\":[{\"type\":\"powershell\",\"id\":\"op1\","
				+ "\"inputs\":{\"command\":\"Write-Output ('disk ' + $env:drive + ' ok')\",\"drive\":\"{{x}}\"},"
				+ "\"outputs\":[\"output\"]},{\"type\":\"subflow\",\"id\":\"op2\",\"plan\":{\"@class\":"
				+ "\"com.glide.flow_trigger.engine.FlowPlanRetriever\",\"triggerPlan\":{\"table\":\"sys_flow_context\",\"sys_id\":[\"" + id + "s\"]}}}],"
				+ "\"values\":{\"x\":\"C\"},\"next\":0}");
		AgentHarness.instance().insert("sys_flow_context", row);
		String payload = AgentHarness.response(AgentHarness.queue("IPaaSActionProbe", "test_mid", id, "<parameters/>")).get("payload");
		assertFalse(payload, payload.contains(" error=\""));
		String plan = AgentHarness.await("sys_flow_context", "sys_id=" + id, 5).get("plan");
		assertTrue(plan, plan.contains("disk C ok") && plan.contains("complete"));
		String metrics = AgentHarness.await("sys_flow_log", "resource=metrics", 5).get("content");
		assertTrue(metrics, metrics.contains("\"operation\":\"op1\",\"request_type\":\"POWERSHELL\"") && metrics.contains("\"sub1\""));
	}

	/** The Powershell topic's WMI runner: WMI fields through the discovery WMI provider's remote session. */
	private static String wmiRunner(String fields) throws Exception {
		Config.get().setProperty("mid.sa.prefer_powershell_wmi_runner", "true");
		return fetch("Powershell", fields);
	}

	@Test
	public void powershellWmiRunnerQueriesThroughTheWmiProvider() throws Exception {
		String payload = wmiRunner("root\\cimv2\\Win32_OperatingSystem.Caption");
		assertTrue(payload, payload.contains("<Win32_OperatingSystem><Caption>Windows Server 2019</Caption></Win32_OperatingSystem>"));
	}

	@Test
	public void powershellWmiRunnerDropsAFailedQuery() throws Exception {
		String payload = wmiRunner("Win32_NoSuchClass.Name,Win32_ComputerSystem.Domain");
		assertTrue(payload, payload.contains("<result><Win32_ComputerSystem><Domain>corp.example</Domain></Win32_ComputerSystem></result>"));
	}

	/** WindowsProbe's WMI_FetchData with registry values, read through the RegistryAPI module's registry provider. */
	private static String registryFetch(String values) throws Exception {
		write("windows-hosts/winhost1/registry/HKLM/SOFTWARE/Acme/App", "Version=4.2.1\nPath=C:\\Acme\n");
		return fetch("WindowsProbe", values);
	}

	@Test
	public void windowsProbeFetchesARegistryValue() throws Exception {
		String payload = registryFetch("HKEY_LOCAL_MACHINE\\SOFTWARE\\Acme\\App\\Version");
		assertTrue(payload, payload.contains("<value>4.2.1</value>"));
		assertFalse(payload, payload.contains("C:\\Acme"));
	}

	@Test
	public void windowsProbeAnswersAMissingRegistryKeyEmptyAndTheRest() throws Exception {
		String payload = registryFetch("HKEY_LOCAL_MACHINE\\SOFTWARE\\Nope\\Version,Win32_OperatingSystem.Caption");
		assertTrue(payload, payload.contains("<entry key=\"Nope\"/>"));
		assertTrue(payload, payload.contains("<Caption>Windows Server 2019</Caption>"));
	}
}
