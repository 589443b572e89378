/*
 * Base of the probes that run through a proxy worker (see IECCProbeProxy). The probe supplies its
 * own steps - initProbe, preProcess, probe, postProcess and isValid - which the proxy calls; every
 * other worker call (parameters, result payload, queueing, running) is passed on to the proxy, so
 * a subclass reads its parameters and builds its result as any worker does.
 */
package com.draritra.commons.eccprobe;

import com.draritra.commons.ConfigParameters;
import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AECCProbe implements IECCWorker {
    protected final IECCProbeProxy fProxy;

    public AECCProbe(IECCProbeProxy proxy) {
        fProxy = proxy;
    }

    /** Runs the probe's work; called by the proxy while processing. */
    public abstract void probe();

    /** Called once after the probe is attached to its proxy. */
    public void initProbe() {
    }

    @Override
    public void preProcess() {
    }

    public void postProcess() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public IECCProbeProxy getProxy() {
        return fProxy;
    }

    @Override public void start() { fProxy.start(); }
    @Override public void runWorker() { fProxy.runWorker(); }
    @Override public void process() { fProxy.process(); }
    @Override public void queue() { fProxy.queue(); }
    @Override public void setMonitor(IECCQueueMonitor monitor) { fProxy.setMonitor(monitor); }
    @Override public boolean hasParameter(String key) { return fProxy.hasParameter(key); }
    @Override public ConfigParameters getParameters() { return fProxy.getParameters(); }
    @Override public String getParameter(String key) { return fProxy.getParameter(key); }
    @Override public String getParameter(String key, String defaultValue) { return fProxy.getParameter(key, defaultValue); }
    @Override public Element getElementParameter(String key) { return fProxy.getElementParameter(key); }
    @Override public int getIntParameter(String key) { return fProxy.getIntParameter(key); }
    @Override public int getIntParameter(String key, int defaultValue) { return fProxy.getIntParameter(key, defaultValue); }
    @Override public long getLongParameter(String key) { return fProxy.getLongParameter(key); }
    @Override public long getLongParameter(String key, long defaultValue) { return fProxy.getLongParameter(key, defaultValue); }
    @Override public boolean getBooleanParameter(String key) { return fProxy.getBooleanParameter(key); }
    @Override public boolean getBooleanParameter(String key, boolean defaultValue) { return fProxy.getBooleanParameter(key, defaultValue); }
    @Override public void setParameter(String key, String value) { fProxy.setParameter(key, value); }
    @Override public StopWatch getStopWatch() { return fProxy.getStopWatch(); }
    @Override public String getAgentName() { return fProxy.getAgentName(); }
    @Override public boolean isDebugging() { return fProxy.isDebugging(); }
    @Override public void setDebugging(boolean b) { fProxy.setDebugging(b); }
    @Override public void setDebugLevel(int level) { fProxy.setDebugLevel(level); }
    @Override public int getDebugLevel() { return fProxy.getDebugLevel(); }
    @Override public void setAttribute(String name, String value) { fProxy.setAttribute(name, value); }
    @Override public void setAttribute(String name, int value) { fProxy.setAttribute(name, value); }
    @Override public Element createElement(String name) { return fProxy.createElement(name); }
    @Override public Element createElement(String name, String value) { return fProxy.createElement(name, value); }
    @Override public Element createCDATAElement(String name, String value) { return fProxy.createCDATAElement(name, value); }
    @Override public Element newResult() { return fProxy.newResult(); }
    @Override public boolean haveResult() { return fProxy.haveResult(); }
    @Override public void setHaveResult(boolean haveResult) { fProxy.setHaveResult(haveResult); }
    @Override public void setCurrent(Element el) { fProxy.setCurrent(el); }
    @Override public Element getCurrentElement() { return fProxy.getCurrentElement(); }
    @Override public void pop() { fProxy.pop(); }
    @Override public XMLDocument getPayload() { return fProxy.getPayload(); }
    @Override public void setPayload(XMLDocument payload) { fProxy.setPayload(payload); }
    @Override public Document getPayloadDoc() { return fProxy.getPayloadDoc(); }
    @Override public void cancelResponse() { fProxy.cancelResponse(); }
    @Override public void setOutput(String payload) { fProxy.setOutput(payload); }
    @Override public String getOutput() { return fProxy.getOutput(); }
    @Override public boolean isSubProbe() { return fProxy.isSubProbe(); }
    @Override public void setSubProbe(boolean subProbe) { fProxy.setSubProbe(subProbe); }
    @Override public void setErrorMessage(String error) { fProxy.setErrorMessage(error); }
    @Override public String getErrorMessage() { return fProxy.getErrorMessage(); }
}
