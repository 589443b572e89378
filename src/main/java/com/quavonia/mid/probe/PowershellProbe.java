/*
 * Picks one Windows worker class when the object is built, creates it by reflection with the
 * caller's parameter map, and then forwards every overridden IECCWorker call to it. The choice
 * depends on two inputs: the parsed "payload" parameter, and the MID configuration's Windows
 * management protocol. The overridden methods keep no state of their own. Parameters, result
 * elements, payload, output, errors and debug settings all live in the delegate held in fProbe, so
 * it must be built before any other method is used.
 */
package com.quavonia.mid.probe;

import com.glide.util.ClassUtil;
import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;
import com.glide.util.XMLParameters;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.mid.services.Config;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.commons.eccprobe.IECCWorker;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper that delegates all method calls to a Windows probe. When the payload has a
 * workflow or the Windows management protocol is 'wmi', the Powershell probe is used
 * (or PowershellV2 if the payload parameter 'rba_powershell_v2' is true); otherwise
 * the WindowsProbe is used.
 */
public class PowershellProbe extends AWorker {

    /**
     * The single delegate, assigned once in the constructor. Every override below reads or writes
     * state through it.
     */
    private IECCWorker fProbe;
    
    private static final String SIMPLE_CLASSNAME_WINPROBE = "WindowsProbe";
    private static final String SIMPLE_CLASSNAME_POWERSHELL = "Powershell";
    private static final String SIMPLE_CLASSNAME_POWERSHELL_V2 = "PowershellV2";
    private static final String WMI = "wmi";
    private static final String WORKFLOW = "workflow";
    private static final String DEFAULT_WINDOWS_PROBE_CLASS = SIMPLE_CLASSNAME_WINPROBE;
    private static final String POWERSHELL_V2_PARAMETER = "rba_powershell_v2";
    
	public PowershellProbe(Map<String, String> parameters) {
		String probeClass = DEFAULT_WINDOWS_PROBE_CLASS;
        XMLParameters p = new XMLParameters(parameters.get("payload"));

        // The Powershell branch is taken if the payload has a "workflow" entry, or if the protocol
        // property equals "wmi" ignoring case. An unset property counts as "wmi" through the
        // default. For example, a payload without "workflow" and a protocol of "winrm" keeps the
        // default WindowsProbe.
        if ((p.getMap().get(WORKFLOW) != null) ||
            Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL, WMI).equalsIgnoreCase(WMI)) 
        {
            // Boolean.valueOf yields true only for "true" in any case. An absent or other value
            // gives false, which selects Powershell rather than PowershellV2. The result is never
            // null, so unboxing on the next line cannot fail.
            Boolean usePowershellV2 = Boolean.valueOf(p.getMap().get(POWERSHELL_V2_PARAMETER));
            probeClass = usePowershellV2 ? SIMPLE_CLASSNAME_POWERSHELL_V2 : SIMPLE_CLASSNAME_POWERSHELL;
		}

		// The constructor is looked up by a single Map argument, so each candidate class must
		// offer a Map constructor. The delegate receives the original parameter map, not the
		// XMLParameters parsed here. The simple class name is passed along with
		// MID_SERVER_PACKAGES.
		ClassLoader cl = getClass().getClassLoader();
		Class<?>[] ctorParamTypes = new Class<?>[] {Map.class};
		Object[] ctorParams = new Object[] {parameters};
		fProbe = (IECCWorker) ClassUtil.newInstance(cl, probeClass, IECCWorker.class, MID_SERVER_PACKAGES, ctorParamTypes, ctorParams);
	}

	@Override
	public void process() {
		// The delegate performs the actual work. Results it builds stay in its own document.
		fProbe.process();
	}

	@Override
	public void runWorker() {
		fProbe.runWorker();
	}

	@Override
	public boolean hasParameter(String key) {
		return fProbe.hasParameter(key);
	}

	@Override
	public ConfigParameters getParameters() {
		return fProbe.getParameters();
	}

	@Override
	public String getParameter(String key) {
		return fProbe.getParameter(key);
	}

	@Override
	public Element getElementParameter(String key) {
		return fProbe.getElementParameter(key);
	}

	@Override
	public StopWatch getStopWatch() {
		return fProbe.getStopWatch();
	}

	@Override
	public String getParameter(String key, String defaultValue) {
		return fProbe.getParameter(key, defaultValue);
	}

	@Override
	public int getIntParameter(String key) {
		return fProbe.getIntParameter(key);
	}

	@Override
	public int getIntParameter(String key, int defaultValue) {
		return fProbe.getIntParameter(key, defaultValue);
	}

	@Override
	public long getLongParameter(String key) {
		return fProbe.getLongParameter(key);
	}

	@Override
	public long getLongParameter(String key, long defaultValue) {
		return fProbe.getLongParameter(key, defaultValue);
	}

	@Override
	public boolean getBooleanParameter(String key) {
		return fProbe.getBooleanParameter(key);
	}

	@Override
	public boolean getBooleanParameter(String key, boolean defaultValue) {
		return fProbe.getBooleanParameter(key, defaultValue);
	}

	@Override
	public String getAgentName() {
		return fProbe.getAgentName();
	}

	@Override
	public boolean isDebugging() {
		return fProbe.isDebugging();
	}

	@Override
	public void setDebugging(boolean b) {
		fProbe.setDebugging(b);
	}

	@Override
	public void setDebugLevel(int level) {
		fProbe.setDebugLevel(level);
	}

	@Override
	public int getDebugLevel() {
		return fProbe.getDebugLevel();
	}

	@Override
	public void setParameter(String key, String value) {
		fProbe.setParameter(key, value);
	}

	@Override
	public void setAttribute(String name, String value) {
		fProbe.setAttribute(name, value);
	}

	@Override
	public void setAttribute(String name, int value) {
		fProbe.setAttribute(name, value);
	}

	@Override
	public Element createElement(String name) {
		return fProbe.createElement(name);
	}

	@Override
	public Element createElement(String name, String value) {
		return fProbe.createElement(name, value);
	}

	@Override
	public Element createCDATAElement(String name, String value) {
		return fProbe.createCDATAElement(name, value);
	}

	/**
	 * Result elements are created in the delegate's document. Callers using setCurrent,
	 * getCurrentElement and pop therefore move the delegate's cursor.
	 */
	@Override
	public Element newResult() {
		return fProbe.newResult();
	}

	@Override
	public boolean haveResult() {
		return fProbe.haveResult();
	}

	@Override
	public void setCurrent(Element el) {
		fProbe.setCurrent(el);
	}

	@Override
	public Element getCurrentElement() {
		return fProbe.getCurrentElement();
	}

	@Override
	public void pop() {
		fProbe.pop();
	}

	@Override
	public XMLDocument getPayload() {
		return fProbe.getPayload();
	}

	@Override
	public Document getPayloadDoc() {
		return fProbe.getPayloadDoc();
	}

	/**
	 * Replacing the payload affects later getPayload and getPayloadDoc calls, because both read
	 * from the same delegate.
	 */
	@Override
	public void setPayload(XMLDocument payload) {
		fProbe.setPayload(payload);
	}

	@Override
	public void cancelResponse() {
		fProbe.cancelResponse();
	}

	@Override
	public void setOutput(String payload) {
		fProbe.setOutput(payload);
	}

	@Override
	public String getOutput() {
		return fProbe.getOutput();
	}

	@Override
	public boolean isValid() {
		return fProbe.isValid();
	}

	@Override
	public boolean isSubProbe() {
		return fProbe.isSubProbe();
	}

	@Override
	public void setSubProbe(boolean subProbe) {
		fProbe.setSubProbe(subProbe);
	}

	@Override
	public void setErrorMessage(String error) {
		fProbe.setErrorMessage(error);
	}

	@Override
	public String getErrorMessage() {
		return fProbe.getErrorMessage();
	}

	@Override
	public void setHaveResult(boolean haveResult) {
		fProbe.setHaveResult(haveResult);
	}

	@Override
	public void queue() {
		// Queueing and starting act on the delegate, so the worker that runs is the chosen Windows
		// probe, not this wrapper.
		fProbe.queue();
	}

	@Override
	public void start() {
		fProbe.start();
	}

	@Override
	public void setMonitor(IECCQueueMonitor monitor) {
		// The monitor is attached to the delegate, which is the object that runs.
		fProbe.setMonitor(monitor);
	}

}
