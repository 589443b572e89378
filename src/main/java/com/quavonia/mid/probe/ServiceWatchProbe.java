/*
 * Base of the pattern-based (service mapping / horizontal discovery) probes: probe() runs the
 * pattern through runProbe and always calls afterProbe, where subclasses release what the run
 * held. It also supplies the target IP and the privileged-command affinity the pattern context is
 * built with.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ComputerSystemDTO;

import org.json.JSONObject;

import java.util.Map;

public abstract class ServiceWatchProbe extends AProbe {

    public ServiceWatchProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() {
        try {
            runProbe();
        } catch (RuntimeException e) {
            setError(e);
        } finally {
            afterProbe();
        }
    }

    public abstract void runProbe();

    /** Called after every run, successful or not; nothing to release by default. */
    public void afterProbe() {
    }

    /** The computer system's management IP, else the probe's source. */
    protected String getComputerIP(ComputerSystemDTO cs) {
        String ip = cs == null ? null : cs.getManagementIP();
        return StringUtil.nil(ip) ? getSource() : ip;
    }

    /** Name of this MID Server as configured (the "name" property). */
    protected String getMidServerName() {
        return Config.get().getProperty(MIDConfigParameter.MID_NAME);
    }

    /**
     * Applies what the instance's pre-execution script produced, sent as the JSON object parameter
     * preExecutionParams: each entry becomes a context attribute. Returns false (the pattern is
     * then not run) when that object holds "execute": false.
     */
    protected boolean setPreExecutionParams(ExecutionContext context) {
        String json = getParameter("preExecutionParams");
        if (StringUtil.nil(json))
            return true;
        JSONObject params = new JSONObject(json);
        boolean execute = params.optBoolean("execute", true);
        for (String key : params.keySet())
            if (!"execute".equals(key))
                context.setAttribute(key, String.valueOf(params.get(key)));
        return execute;
    }

    /** The privileged-command affinity sent with the probe (parameter privCommandAffinity). */
    protected String getPrivCommandAffinity() {
        return getParameter("privCommandAffinity");
    }
}
