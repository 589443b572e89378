/*
 * Identifies a pooled PowerShell session from probe parameters: target host (source), session
 * type ("wmi" runs on the MID host, anything else is a WinRM remote session; parameter
 * windows_management_protocol, else the MID property) and the credential the probe has affinity
 * with (credential_id). makeUnique keeps the key from matching any other.
 */
package com.quavonia.mid.win.powershell.api;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class PowerShellSessionPoolKey {
    private final String fTarget;
    private final String fType;
    private final String fAffinityCredentialId;
    private String fUnique = "";

    public PowerShellSessionPoolKey(Map<String, String> params) {
        fTarget = params.get("source");
        String type = params.get("windows_management_protocol");
        if (type == null || type.trim().isEmpty())
            type = Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL, "wmi");
        fType = type.trim().toLowerCase();
        fAffinityCredentialId = params.get("credential_id");
    }

    public String getTarget() { return fTarget; }
    public String getType() { return fType; }
    public String getAffinityCredentialId() { return fAffinityCredentialId; }

    public void makeUnique() {
        fUnique = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PowerShellSessionPoolKey))
            return false;
        PowerShellSessionPoolKey k = (PowerShellSessionPoolKey) o;
        return Objects.equals(fTarget, k.fTarget) && fType.equals(k.fType)
                && Objects.equals(fAffinityCredentialId, k.fAffinityCredentialId) && fUnique.equals(k.fUnique);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fTarget, fType, fAffinityCredentialId, fUnique);
    }

    @Override
    public String toString() {
        return fType + ":" + fTarget;
    }
}
