/*
 * Queries, stops and removes Windows services through the sc.exe command. Only meaningful on
 * Windows; elsewhere every service is reported missing.
 */
package com.glide.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WindowsServiceControl {
	private WindowsServiceControl() {
	}

	public static boolean exists(String service) {
		try {
			return SystemUtil.isWindows() && sc("query", service) == 0;
		} catch (WindowsServiceControlException e) {
			return false;
		}
	}

	public static void stop(String service) throws WindowsServiceControlException {
		if (sc("stop", service) != 0)
			throw new WindowsServiceControlException("sc stop " + service + " failed");
	}

	public static void uninstall(String service) throws WindowsServiceControlException {
		if (sc("delete", service) != 0)
			throw new WindowsServiceControlException("sc delete " + service + " failed");
	}

	private static int sc(String action, String service) throws WindowsServiceControlException {
		try {
			Process p = new ProcessBuilder("sc.exe", action, service).redirectErrorStream(true).start();
			try (InputStream in = p.getInputStream(); OutputStream stdin = p.getOutputStream();
					InputStream err = p.getErrorStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return p.waitFor();
			}
		} catch (IOException e) {
			throw new WindowsServiceControlException(e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WindowsServiceControlException("Interrupted while running sc " + action);
		}
	}
}
