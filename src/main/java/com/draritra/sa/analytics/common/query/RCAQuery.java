/*
 * One RCA query: which service and cause it asks about, and the probability found for it
 * (-1 when the query failed).
 */
package com.draritra.sa.analytics.common.query;

public class RCAQuery {
    private String fServiceId;
    private String fCause;
    private double fProbability;

    public String getServiceId() { return fServiceId; }
    public void setServiceId(String serviceId) { fServiceId = serviceId; }
    public String getCause() { return fCause; }
    public void setCause(String cause) { fCause = cause; }
    public double getProbability() { return fProbability; }
    public void setProbability(double probability) { fProbability = probability; }

    @Override
    public String toString() {
        return "RCAQuery[serviceId=" + fServiceId + ", cause=" + fCause + ", probability=" + fProbability + "]";
    }
}
