/*
 * One network flow record: when it was seen, its source and its destination.
 */
package com.draritra.sw.netflow;

import com.draritra.sw.dto.HostPort;

import java.time.LocalDateTime;

public class Flow {

    private final LocalDateTime time;
    private final HostPort source;
    private final HostPort destination;

    public Flow(LocalDateTime time, HostPort source, HostPort destination) {
        this.time = time;
        this.source = source;
        this.destination = destination;
    }

    public LocalDateTime getTime() { return time; }
    public HostPort getSource() { return source; }
    public HostPort getDestination() { return destination; }
}
