/*
 * Prepares the WMI collector's files before the service starts: a shared DLL delivered by an
 * upgrade as "<name>.dll.new" in the collector folder replaces the current "<name>.dll".
 */
package com.draritra.sw.providers.wmi;

import com.draritra.sw.log.DiscoLog;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class WmiCollectorServiceUtils {

    private static final DiscoLog log = DiscoLog.getLogger(WmiCollectorServiceUtils.class);

    public void processSharedDllBeforeStart() {
        File dir = new File(FileSystem.get().getHomeDir(), "bin/wmi_collector");
        File[] pending = dir.listFiles();
        if (pending == null)
            return;
        for (File f : pending) {
            if (!f.getName().endsWith(".dll.new"))
                continue;
            File target = new File(dir, f.getName().substring(0, f.getName().length() - 4));
            try {
                Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.warn("Failed to replace " + target.getName() + ": " + e.getMessage());
            }
        }
    }
}
