/*
 * Solaris release detection: "uname -r" gives 5.10 / 5.11; on 5.11 "uname -v" gives the update
 * (11.3, 11.4...).
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.providers.SSHProvider;

public class SolarisHelper {

    private static final String VERSION_ATTR = "solaris_version";

    /** The release ("5.10", "11.3", ...), cached in the context. */
    public static String getSolarisVersion(String osType, ExecutionContext ctx, SSHProvider ssh) {
        Object cached = ctx.getAttribute(VERSION_ATTR);
        if (cached != null)
            return cached.toString();
        String release = ssh.execCommand("uname -r").trim();
        String version = release;
        if ("5.11".equals(release)) {
            String v = ssh.execCommand("uname -v").trim();
            version = v.matches("11(\\.\\d+)*.*") ? v.replaceAll("^(11(\\.\\d+)?).*$", "$1") : "11";
        }
        ctx.setAttribute(VERSION_ATTR, version);
        return version;
    }

    public static boolean isSolaris11(String version) {
        return version != null && (version.startsWith("11") || version.startsWith("5.11"));
    }

    public static boolean isSolaris11_2OrUpper(String version) {
        if (version == null || !version.startsWith("11"))
            return false;
        String[] parts = version.split("\\.");
        if (parts.length < 2)
            return false;
        try {
            return Integer.parseInt(parts[1].replaceAll("\\D.*", "")) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
