/*
 * An event to be raised on the instance's event management: the standard event fields plus a map
 * of additional parameters, to which setField adds.
 */
package com.draritra.commons.eventmgmt;

import com.glide.collections.StringMap;

public class Event {

    /** Where an event came from, recorded in its int_ev_type field. */
    public enum Type {
        SNMP
    }

    private String fSource;
    private String fEmsSystem;
    private String fType;
    private String fResource;
    private String fSeverity;
    private String fHostAddress;
    private String fCmdbCi;
    private String fText;
    private String fMessageKey;
    private String fResolutionState;
    private String fClassification;
    private String fTimeOfEvent;
    private String fMetricName;
    private StringMap fAdditionalParameters;

    /** Adds or replaces one additional parameter. */
    public void setField(String name, String value) {
        if (fAdditionalParameters == null) {
            fAdditionalParameters = new StringMap();
        }
        fAdditionalParameters.put(name, value);
    }

    public StringMap getAdditionalParameters() { return fAdditionalParameters; }
    public void setAdditionalParameters(StringMap parameters) { fAdditionalParameters = parameters; }
    public String getSource() { return fSource; }
    public void setSource(String source) { fSource = source; }
    public String getEmsSystem() { return fEmsSystem; }
    public void setEmsSystem(String emsSystem) { fEmsSystem = emsSystem; }
    public String getHostAddress() { return fHostAddress; }
    public void setHostAddress(String hostAddress) { fHostAddress = hostAddress; }
    public String getText() { return fText; }
    public void setText(String text) { fText = text; }
    public String getResolutionState() { return fResolutionState; }
    public void setResolutionState(String resolutionState) { fResolutionState = resolutionState; }
    public String getTimeOfEvent() { return fTimeOfEvent; }
    public void setTimeOfEvent(String timeOfEvent) { fTimeOfEvent = timeOfEvent; }
    public String getType() { return fType; }
    public String getResource() { return fResource; }
    public String getSeverity() { return fSeverity; }
    public String getCmdbCi() { return fCmdbCi; }
    public String getMessageKey() { return fMessageKey; }
    public String getClassification() { return fClassification; }
    public String getMetricName() { return fMetricName; }
}
