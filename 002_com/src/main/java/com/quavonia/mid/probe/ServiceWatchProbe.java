/*
 * Base of the pattern-based (service mapping / horizontal discovery) probes: probe() runs the
 * pattern through runProbe and always calls afterProbe, where subclasses release what the run
 * held. It also supplies the target IP and the privileged-command affinity the pattern context is
 * built with.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.draritra.sw.dto.ComputerSystemDTO;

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

    /** The privileged-command affinity sent with the probe (parameter privCommandAffinity). */
    protected String getPrivCommandAffinity() {
        return getParameter("privCommandAffinity");
    }
}
