/*
 * Holds the server-side state of one connected agent: its Client, its websocket Session and a
 * metrics rate counter, serialized as JSON for status output. Last-seen time is stored as the
 * Client's timestamp, so replacing the client also replaces the last-seen value. An agent counts
 * as inactive two minutes after it was last seen. send frames each message as its type name, a
 * newline and the client-specific payload, and writes it asynchronously.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.sa.analytics.common.util.TimeUtil;
import com.draritra.sa.metric.stats.RateCounter;

import java.util.concurrent.atomic.AtomicReference;

import javax.websocket.Session;

/**
 *  Server side state of a connected agent client
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "client",
        "inactive",
        "metricsRate" })
public class ClientState {

    // 120,000 ms.
    public static final int INACTIVE_MILLIS = 2 * 60 * 1000; // 2 minutes

    private static Logger LOG = MonitoringLogger.getLogger(ClientState.class);

    private Client fClient;
    // An atomic reference lets a reconnect swap the session while send reads it, without locks.
    private AtomicReference<Session> fSession = new AtomicReference<>(); // client session;
    private RateCounter metricsCounter = new RateCounter();

    // Stamps the client with the current time, so a new state starts out active.
    public ClientState(Client client, Session session) {
        fClient = client;
        fClient.setTimestamp(System.currentTimeMillis());
        fSession.set(session);
    }

    @JsonIgnore
    public String getName() {
        return fClient.getName();
    }

    @JsonIgnore
    public String getAgentId() {
        return fClient.getAgentId();
    }

    // Last-seen afterwards comes from the new client's timestamp.
    public void setClient(Client client) {
        this.fClient = client;
    }

    public void setSession(Session session) {
        this.fSession.set(session);
    }

    public Client getClient() {
        return fClient;
    }

    @JsonIgnore
    public Session getSession() {
        return fSession.get();
    }

    @JsonIgnore
    public String getAddress() {
        return fClient.getAddress();
    }

    @JsonIgnore
    public RateCounter getMetricsCounter(){
        return metricsCounter;
    }

    // Shown as metricsRate in JSON; the counter is synced before it is formatted.
    public String getMetricsRate(){
        return metricsCounter.sync().toString();
    }

    public void send(MonitoringPayload message) {
        Session session = fSession.get();

        // A closed session is always logged as an error. A null session is logged only while the
        // agent is still active.
        if (session != null) {
            if(session.isOpen()) {
                if(LOG.isDebugEnabled() && message.msgType != MonitoringPayload.MessageType.schedule) {
                    LOG.debug("Publishing message [%s] to client:%s. remote: %s", message.getPayloadForLogs(fClient), getName(), session.getAsyncRemote());
                }
                // For example, a MidSelection goes out as "mid", a newline, then its JSON.
                session.getAsyncRemote().sendText(message.msgType + "\n" + message.getPayload(fClient));
            } else {
                LOG.error("Session is closed for client: %s, inactive: %s", getName(), getInactive());
            }
        } else {
            if (!isInactive()) {
                LOG.error("Session is null for client: %s, inactive: %s", getName(), getInactive());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        ClientState client = (ClientState) o;
        return getAgentId() != null ?
                getAgentId().equals(client.getAgentId()) : client.getAgentId() == null;
    }

    @Override
    public int hashCode() {
        return getAgentId() != null ? getAgentId().hashCode() : 0;
    }

    @JsonIgnore
    private String getClientInternalChannelName() {
        return "client:" + getName();
    }

    @JsonProperty("inactive")
    public String getInactive() {
        long inactiveMillis = System.currentTimeMillis() - getLastSeen();

        // Returning null under the threshold lets NON_NULL inclusion leave the field out of JSON.
        if (inactiveMillis < INACTIVE_MILLIS) return null;

        return TimeUtil.formatMillis(inactiveMillis);
    }

    @JsonIgnore
    public boolean isInactive() {
        long inactiveMillis = System.currentTimeMillis() - getLastSeen();
        // Uses the same threshold: at exactly 120,000 ms the agent is inactive and getInactive
        // returns a value.
        return inactiveMillis >= INACTIVE_MILLIS;
    }

    @JsonIgnore
    public long getLastSeen() {
        return fClient.getTimestamp();
    }

    public void updateLastSeen() {
        fClient.setTimestamp(System.currentTimeMillis());
    }
}
