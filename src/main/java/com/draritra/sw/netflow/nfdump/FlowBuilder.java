/*
 * Builds flow records as read from nfdump output.
 */
package com.draritra.sw.netflow.nfdump;

import com.draritra.sw.dto.HostPort;
import com.draritra.sw.netflow.Flow;

import java.time.LocalDateTime;

public class FlowBuilder {

    public static Flow makeFlow(LocalDateTime time, HostPort source, HostPort destination) {
        return new Flow(time, source, destination);
    }
}
