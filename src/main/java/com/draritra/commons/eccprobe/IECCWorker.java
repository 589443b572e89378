/*
 * A worker that handles one queued ECC message: it reads the message's parameters, runs, builds a
 * result payload and queues it back to the instance.
 */
package com.draritra.commons.eccprobe;

import com.draritra.commons.ConfigParameters;
import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface IECCWorker {
    void start();

    void runWorker();

    void preProcess();

    void process();

    void queue();

    boolean isValid();

    void setMonitor(IECCQueueMonitor monitor);

    boolean hasParameter(String key);

    ConfigParameters getParameters();

    String getParameter(String key);

    String getParameter(String key, String defaultValue);

    Element getElementParameter(String key);

    int getIntParameter(String key);

    int getIntParameter(String key, int defaultValue);

    long getLongParameter(String key);

    long getLongParameter(String key, long defaultValue);

    boolean getBooleanParameter(String key);

    boolean getBooleanParameter(String key, boolean defaultValue);

    void setParameter(String key, String value);

    StopWatch getStopWatch();

    String getAgentName();

    boolean isDebugging();

    void setDebugging(boolean b);

    void setDebugLevel(int level);

    int getDebugLevel();

    void setAttribute(String name, String value);

    void setAttribute(String name, int value);

    Element createElement(String name);

    Element createElement(String name, String value);

    Element createCDATAElement(String name, String value);

    Element newResult();

    boolean haveResult();

    void setHaveResult(boolean haveResult);

    void setCurrent(Element el);

    Element getCurrentElement();

    void pop();

    XMLDocument getPayload();

    void setPayload(XMLDocument payload);

    Document getPayloadDoc();

    void cancelResponse();

    void setOutput(String payload);

    String getOutput();

    boolean isSubProbe();

    void setSubProbe(boolean subProbe);

    void setErrorMessage(String error);

    String getErrorMessage();
}
