/*
 * Catch-all mapper for any Throwable: it logs the error with its stack and answers 400 Bad
 * Request.
 */
package com.quavonia.mid.webserver.jetty.exception.handler;

import com.quavonia.analytics.common.AnalyticsLog;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * ThrowableMapper catches thrown errors and responds with a bad request
 */
@Provider
public class ThrowableMapper implements ExceptionMapper<Throwable>
{
	/**
	 * The logger is keyed to the runtime class, so a subclass logs under its own name.
	 */
	protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());


	@Override
	public Response toResponse(Throwable exception)
	{
		fLog.error("Error in REST API", exception);
		// No entity or media type is set, so the client gets an empty 400 body.
		return Response.status(Response.Status.BAD_REQUEST).build();
	}

}
