/*
 * Settings of SLP requests: language tag, scope list, reply timeout, UDP datagram size and
 * whether messages are logged.
 */
package com.draritra.slp;

public class SlpProperties {
    private String fLanguage = "en";
    private String fScopes = "DEFAULT";
    private int fTimeoutMS = 15000;
    private int fMTU = 1400;
    private boolean fDebug;

    public String getLanguage() { return fLanguage; }
    public void setLanguage(String language) { fLanguage = language; }
    public String getScopes() { return fScopes; }
    public void setScopes(String scopes) { fScopes = scopes; }
    public int getTimeoutMS() { return fTimeoutMS; }
    public void setTimeoutMS(int timeoutMS) { fTimeoutMS = timeoutMS; }
    public int getMTU() { return fMTU; }
    public void setMTU(int mtu) { fMTU = mtu; }
    public boolean isDebug() { return fDebug; }
    public void setDebug(boolean debug) { fDebug = debug; }
}
