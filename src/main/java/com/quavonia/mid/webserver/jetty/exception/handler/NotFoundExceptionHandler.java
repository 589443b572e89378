/*
 * Converts a Jersey NotFoundException into a 404 response with a JSON ExceptionMessage, shortening
 * the message to the part that starts at the last "/api/mid".
 */
package com.quavonia.mid.webserver.jetty.exception.handler;

import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps not found errors to a not found response.
 */
@Provider
public class NotFoundExceptionHandler implements ExceptionMapper<NotFoundException>
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Response toResponse(NotFoundException exception)
	{
		String message = exception.getMessage();
		// A null message skips the search, and lastIndexOf gives -1 when the marker is absent.
		int pathIdx = message == null ? -1 : message.lastIndexOf("/api/mid");
		// For a message ending in ".../api/mid/items", the text becomes "Problem accessing
		// /api/mid/items". Otherwise the message passes through unchanged, including null.
		ExceptionMessage em = new ExceptionMessage(pathIdx != -1 ? "Problem accessing " + message.substring(pathIdx) : message);
		return Response.status(Response.Status.NOT_FOUND).entity(em).type(MediaType.APPLICATION_JSON).build();
	}
}
