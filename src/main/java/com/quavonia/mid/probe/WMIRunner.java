/*
 * Topic class for WMI queries when PowerShell cannot be used on the MID: runs the payload's WQL
 * query (parameter wql, "SELECT props FROM Class [WHERE condition]") against the source host with
 * the Windows wmic tool, trying the Windows credentials in turn, and returns the rows as CSV.
 * Only a Windows MID can run it.
 */
package com.quavonia.mid.probe;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.glide.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WMIRunner extends AProbe {

	private static final Pattern WQL = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public WMIRunner(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() {
		if (!SystemUtil.isWindows()) {
			setError("WMIRunner needs a Windows MID Server with wmic; PowerShell is not usable here");
			return;
		}
		Matcher m = WQL.matcher(String.valueOf(getParameter("wql")));
		if (!m.matches()) {
			setError("Invalid or missing WQL query: " + getParameter("wql"));
			return;
		}
		try {
			ICredentialsIterator credentials = getCredentials("windows");
			String output = null;
			String lastError = "No Windows credentials available";
			while (output == null && credentials.hasNext()) {
				Credential credential = credentials.next();
				String[] result = runWmic(m, credential);
				if (result[0] != null) {
					credentials.worked(getParameter("probe"));
					output = result[0];
				} else {
					lastError = result[1];
				}
			}
			if (output == null) {
				setError(lastError);
				return;
			}
			newResult();
			createCDATAElement("output", output.trim());
		} catch (IOException e) {
			setError(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			setError(e);
		}
	}

	/** {output, null} on success, {null, error text} on failure. */
	private String[] runWmic(Matcher wql, Credential credential) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("wmic");
		cmd.add("/node:\"" + getSource() + "\"");
		cmd.add("/user:\"" + credential.getUsername() + "\"");
		cmd.add("/password:\"" + credential.getPassword() + "\"");
		cmd.add("path");
		cmd.add(wql.group(2));
		if (wql.group(3) != null) {
			cmd.add("where");
			cmd.add("\"" + wql.group(3) + "\"");
		}
		cmd.add("get");
		cmd.add(wql.group(1).replaceAll("\\s+", ""));
		cmd.add("/format:csv");
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output = read(process.getInputStream());
		return process.waitFor() == 0 ? new String[] { output, null } : new String[] { null, output.trim() };
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		// wmic writes UTF-16 when its output is redirected
		byte[] b = out.toByteArray();
		return b.length > 1 && b[1] == 0 ? new String(b, StandardCharsets.UTF_16LE) : new String(b, StandardCharsets.UTF_8);
	}
}
