/*
 * Serves one GET at the root path that builds a new MonitoringStats on each request and returns
 * its JSON as application/json.
 */
package com.quavonia.mid.mon.rest;

import com.quavonia.mid.mon.model.MonitoringStats;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/")
public class MonitoringRest {

    @GET
    @Path("/")
    public Response get() {
        MonitoringStats ms = new MonitoringStats();
        return Response.ok(ms.toJson(), "application/json").build();
    }

}
