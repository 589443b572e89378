/*
 * Carries a fixed set of clients together with a mid value, plus a last-update time string that is
 * set after construction.
 */
package com.quavonia.mid.mon.model;

import java.util.Set;

public class ClientsUpdateRequest {
    
    private final Set<Client> clients;
    private final String mid;
    
    /**
     * Not final and not set by the constructor; it stays null until setLastUpdateTime is called.
     */
    private String fLastUpdateTime;
    
    public ClientsUpdateRequest(Set<Client> clients, String mid) {
        this.clients = clients;
        this.mid = mid;
    }
    
    public Set<Client> getClients() {
        return clients;
    }
    
    public String getMid() {
        return mid;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        fLastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateTime() {
        return fLastUpdateTime;
    }
}
