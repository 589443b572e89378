/*
 * Holds the state tied to one pooled SSH connection: the library session, the config and
 * credential it runs with, the remote default PATH and shell, and the last access time. Most
 * fields are volatile, so values one thread sets are seen by other threads using the same pooled
 * entry. Pooled sessions are created through getConnectingSessionWrapper, which wraps the new
 * instance in a ConnectionWrapper. The privileged command processor is set at most once per list
 * of privileged commands (a privileged_command_reload brings a new list) and supplies the password
 * prompt that SSHExecutor hands to each exec job.
 */
package com.quavonia.mid.snc_ssh;

import com.quavonia.mid.priv_command.PrivilegedCommand;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.services.SSHSessionPoolKey;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;

import java.util.List;

public class SNC_SSHSession {
    /**
     * Used as the password prompt until a privileged command processor has been set.
     */
    protected static final String PASSWORD_PROMPT_BASE = "___SNC_PWD_PROMPT___"; // marker prompt, unlikely to appear in shell output

    /**
     * Only route to the private constructor; the session starts with a pool key and config, but
     * has no SSHSession or credential until their setters run.
     */
    public static ConnectionWrapper<SNC_SSHSession> getConnectingSessionWrapper(SSHSessionPoolKey poolKey, SNC_SSHConfig config) {
        return new ConnectionWrapper<>(new SNC_SSHSession(poolKey, config));
    }
    
    private volatile long				fLastAccessedTime;		
    private volatile SSHSession 		fSession;
    private volatile SNC_SSHConfig 		fConfig;
    private volatile Credential			fCredential;

    private volatile String				fDefaultPath;
    private volatile String				fShell;
    /**
     * Not volatile; written through setPrivilegedCommandProcessor, once per provider list (fPrivCommands).
     */
    private PrivilegedCommandProcessor	fPrivilegedCommandProcessor;
    private List<PrivilegedCommand>		fPrivCommands;
    /**
     * Handed out by getPCPLock for callers to synchronize on; this class never locks it itself.
     */
    private final Object 				fPCPLock = new Object();

    /**
     * The pool key identifying this session in the session pool.
     */
    private final SSHSessionPoolKey fPoolKey;

    /**
     * Creates a session instance without a pool key.
     */
    public SNC_SSHSession() {
        // With no pool key, getSessionPoolKey returns null and fConfig stays null until setConfig
        // is called.
        fPoolKey = null;
    }

    /**
     * Use getConnectingSessionWrapper instead of calling this constructor directly.
     */
    private SNC_SSHSession(SSHSessionPoolKey poolKey, SNC_SSHConfig config) {
        fPoolKey = poolKey;
        fConfig = config;
    }

    /** Null also when the processor was set before the provider's list was reloaded. */
    public PrivilegedCommandProcessor getPrivilegedCommandProcessor() {
        return fPrivCommands == PrivilegedCommandProvider.get().getPrivCommands() ? fPrivilegedCommandProcessor : null;
    }

    public void setPrivilegedCommandProcessor(PrivilegedCommandProcessor commandProcessor) {
        // The first non-null processor wins until the provider's list is reloaded: later calls and
        // null arguments are ignored, so the password prompt cannot change until then.
        if (commandProcessor != null && getPrivilegedCommandProcessor() == null) {
            fPrivilegedCommandProcessor = commandProcessor;
            fPrivCommands = PrivilegedCommandProvider.get().getPrivCommands();
        }
    }

    public SSHSessionPoolKey getSessionPoolKey() {
        return fPoolKey;
    }

    /**
     * @return - the privileged command processor's password prompt, or the base prompt if no processor is set.
     */
    public String getPasswordPrompt() {
        return fPrivilegedCommandProcessor == null ? SNC_SSHSession.PASSWORD_PROMPT_BASE : fPrivilegedCommandProcessor.getPasswordPrompt();
    }

    public void setSession(SSHSession session) {
        fSession = session;
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        fLastAccessedTime = lastAccessedTime;
    }

    public long getLastAccessedTime() {
        return fLastAccessedTime;
    }

    public SSHSession getSession() {
        return fSession;
    }

    public SSHStatus getStatus() {
        // Requires setSession to have been called first; with no session this throws
        // NullPointerException.
        return fSession.getStatus();
    }

    public SNC_SSHConfig getConfig() {
        return fConfig;
    }

    public void setConfig(SNC_SSHConfig config) {
        fConfig = config;
    }

    public Credential getCredential() {
        return fCredential;
    }

    public void setCredential(Credential credential) {
        fCredential = credential;
    }

    public String getDefaultPath() {
        return fDefaultPath;
    }

    public void setDefaultPath(String path) {
        fDefaultPath = path;
    }

    protected void setShell(String shell) {
        fShell = shell;
    }

    protected String getShell() {
        return fShell;
    }

    public Object getPCPLock() {
        return fPCPLock;
    }
}
