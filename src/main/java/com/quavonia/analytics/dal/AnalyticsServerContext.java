/*
 * The one shared description of the instance the analytics engine talks to: URL and the MID
 * user's credentials, refreshed by every analytics probe before it runs.
 */
package com.quavonia.analytics.dal;

public class AnalyticsServerContext {
    private static final AnalyticsServerContext INSTANCE = new AnalyticsServerContext();

    private volatile String fURL;
    private volatile String fUserName;
    private volatile String fUserPassword;

    public static AnalyticsServerContext getInstance() {
        return INSTANCE;
    }

    public String getURL() { return fURL; }
    public void setURL(String url) { fURL = url; }
    public String getUserName() { return fUserName; }
    public void setUserName(String userName) { fUserName = userName; }
    public String getUserPassword() { return fUserPassword; }
    public void setUserPassword(String userPassword) { fUserPassword = userPassword; }
}
