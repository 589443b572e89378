/*
 * Builds a queue worker from an ECC message by treating the message topic as a simple class name
 * and instantiating that class reflectively. createWorker first maps the WMIRunner topic (only
 * when usePowershell holds) and the Powershell topic to PowershellProbe, then copies the message
 * map into a parameter map tagged with the message sys_id. Topics listed in COMMONS_PROBES also
 * get the primary instance's credentials and URL, and are built around an ECCProbeProxy that must
 * receive the probe before initProbe runs. All other topics are looked up in MID_SERVER_PACKAGES
 * and get the parameter map directly.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.ClassUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.google.common.collect.Maps;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.probe.ECCProbeProxy;
import com.quavonia.mid.probe.util.PowershellStatus;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.eccprobe.AECCProbe;
import com.draritra.commons.eccprobe.IECCProbeProxy;
import com.draritra.commons.eccprobe.IECCWorker;

import java.util.Arrays;
import java.util.Map;

public class AWorkerCreator implements IECC, IMIDConstants {

    protected IECCWorker createWorker(ECCMessage msg) {
        String probeSimpleClassName = msg.getTopic();

        // The Powershell topic is always rerouted, but WMIRunner is rerouted only when PowerShell
        // is usable and enabled; otherwise WMIRunner keeps its own class.
        if (("WMIRunner".equals(probeSimpleClassName) && usePowershell()) || "Powershell".equals(probeSimpleClassName)) {
            probeSimpleClassName = "PowershellProbe";
        }

        // check if we are supplying parameters in the payload.
        Map<String, String> params = new ConfigParameters(msg.getAsMap());
        // This is put after the payload copy, so it replaces any payload value stored under
        // ecc_queue.
        params.put("ecc_queue", msg.getSysID());
        boolean commonsProbe = Arrays.asList(COMMONS_PROBES).contains(probeSimpleClassName);

        ClassLoader cl = getClass().getClassLoader();
        IECCWorker probeInstance;

        if (commonsProbe) {
            Map<String, String> midConfig = getMidServerConfigMap();
            // These are merged after the payload, so the mid_instance_username,
            // mid_instance_password and mid_instance_url values from the primary instance
            // overwrite payload keys with the same names.
            params.putAll(midConfig);
            ECCProbeProxy proxy = new ECCProbeProxy(params);

            Class<?>[] ctorParamTypes = {IECCProbeProxy.class};
            Object[] ctorParams = {proxy};
            probeInstance = (IECCWorker) ClassUtil.newInstance(cl, probeSimpleClassName, IECCWorker.class, ECCPROBE_PACKAGES, ctorParamTypes, ctorParams);

            // The cast needs the commons probe class to extend AECCProbe, or it throws
            // ClassCastException.
            proxy.setProbe((AECCProbe) probeInstance);
            proxy.setProxyHostConfig(Config.get().getProxyHostConfig());
            proxy.initProbe(); // must call after the probe is set
        } else {
            Class<?>[] ctorParamTypes = {Map.class};
            Object[] ctorParams = {params};
            // Non-commons workers must declare a public constructor taking a Map, because that is
            // the only signature requested here.
            probeInstance = (IECCWorker) ClassUtil.newInstance(cl, probeSimpleClassName, IECCWorker.class, MID_SERVER_PACKAGES, ctorParamTypes, ctorParams);
        }
        return probeInstance;
    }

    private Map<String, String> getMidServerConfigMap()
    {
        Map<String, String> params = Maps.newHashMap();
        String username = Instances.get().getPrimaryInstance().getUserName();
        String password = Instances.get().getPrimaryInstance().getUserPassword();
        String url = Instances.get().getPrimaryInstance().getURL();
        params.put("mid_instance_username", username);
        params.put("mid_instance_password", password);
        params.put("mid_instance_url", url);
        return params;
    }

    protected boolean usePowershell() {
        // The configuration is read only when PowerShell is usable, and a missing USE_POWERSHELL
        // property counts as true.
        return PowershellStatus.get().isUsable() && Config.get().getBooleanProperty(MIDConfigParameter.USE_POWERSHELL, true);
    }

}
