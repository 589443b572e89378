/*
 * Base of the credential-based providers: target host and port, timeout and retries, the
 * credentials to try (the affinity credential first), the credential that worked, a per-provider
 * result cache and the permission problems met.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.quavonia.mid.services.Config;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class DiscoveryProviderImpl implements MIDServerDiscoveryProvider {

    /** Id of the pseudo credential meaning "the MID service account of the local WMI collector". */
    public static final String LOCAL_WMI_CREDENTIALS_ID = "local_wmi_credentials";

    protected enum states { NOT_INITIALISED, ACTIVE, FAIL }

    protected String host;
    protected int port;
    protected int timeout;
    protected int retryCount;
    protected List<Credential> credentials = new ArrayList<Credential>();
    protected Credential successCred;
    protected String fCredAffinity;
    protected String fPortAffinity;
    protected states state = states.NOT_INITIALISED;
    protected String failMessage = "";
    private Map<String, String> probeParams;
    private final Map<String, Serializable> commandResultCache = new HashMap<String, Serializable>();
    private final LinkedHashSet<String> permissionProblems = new LinkedHashSet<String>();

    @Override public void setHost(String host) { this.host = host; }
    public String getHostName() { return host; }
    public int getPort() { return port; }
    public int getTimeout() { return timeout; }
    @Override public void setCredentials(List<Credential> credentials) { this.credentials = credentials == null ? new ArrayList<Credential>() : credentials; }
    @Override public void setCredAffinity(String credId) { this.fCredAffinity = credId; }
    public String getCredAffinity() { return fCredAffinity; }
    @Override public void setPortAffinity(String portAffinity) { this.fPortAffinity = portAffinity; }
    @Override public Credential getSuccessCred() { return successCred; }
    public Map<String, String> getProbeParams() { return probeParams; }
    public void setProbeParams(Map<String, String> probeParams) { this.probeParams = probeParams; }

    /** The credential that worked before first, then the affinity credential, then the rest. */
    public List<Credential> getCredentialsToTry() {
        List<Credential> result = new ArrayList<Credential>();
        if (successCred != null)
            result.add(successCred);
        for (Credential c : credentials) {
            if (fCredAffinity != null && fCredAffinity.equals(c.getID()) && !result.contains(c))
                result.add(c);
        }
        for (Credential c : credentials) {
            if (!result.contains(c))
                result.add(c);
        }
        return result;
    }

    /** Switches to the given credential for later requests. */
    @Override
    public void changeUser(Credential credential) {
        successCred = credential;
    }

    @Override
    public void unchangeUser() {
        successCred = null;
    }

    protected Serializable getFromCommandResultCache(String key) {
        return commandResultCache.get(key);
    }

    protected void updateCommandResultCache(String key, Serializable value) {
        commandResultCache.put(key, value);
    }

    @Override public void addPermissionProblem(String problem) { permissionProblems.add(problem); }
    @Override public LinkedHashSet<String> getPermissionProblems() { return permissionProblems; }

    protected void buildAndAddPermissionMessage(String command, String response) {
        addPermissionProblem("Insufficient permissions on " + host + " for command: " + hideStrings(command)
                + (response == null ? "" : ", response: " + hideStrings(response)));
    }

    public boolean isHidePasswordsInCommandResponse() {
        return Config.get().getBooleanProperty("mid.sa.hide_passwords_in_command_response", true);
    }

    /** Replaces every password of the provider's credentials in the text with asterisks. */
    public String hideStrings(String text) {
        if (text == null)
            return null;
        String result = text;
        for (Credential c : credentials) {
            String pw = c.getPassword();
            if (pw != null && pw.length() > 0)
                result = result.replace(pw, "********");
        }
        return result;
    }

    protected String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void terminate() {
        state = states.NOT_INITIALISED;
        commandResultCache.clear();
    }
}
