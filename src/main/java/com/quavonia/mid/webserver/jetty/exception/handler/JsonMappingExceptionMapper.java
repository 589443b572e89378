/*
 * Turns a Jackson JsonMappingException, raised when request JSON cannot be bound to the target
 * type, into a 400 Bad Request response whose JSON entity is an ExceptionMessage.
 */
package com.quavonia.mid.webserver.jetty.exception.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.JsonMappingException;

/**
 * Maps JSON mapping errors to a bad request response.
 */
@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException>
{
	// The default message
	private static final String DEFAULT_MESSAGE = "Invalid data";


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Response toResponse(JsonMappingException exception)
	{
		// The exception's own details are dropped, so every mapping failure returns the same
		// "Invalid data" text.
		return Response.status(Response.Status.BAD_REQUEST).entity(new ExceptionMessage(DEFAULT_MESSAGE)).type(MediaType.APPLICATION_JSON).build();
	}
}
