/*
 * Reports a field in request JSON that the target type does not accept, as a 400 Bad Request that
 * names that field.
 */
package com.quavonia.mid.webserver.jetty.exception.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.exc.UnrecognizedPropertyException;

/**
 * Maps unrecognized property errors to a bad request response.
 */
@Provider
public class UnrecognizedPropertyExceptionMapper implements ExceptionMapper<UnrecognizedPropertyException>
{
	// The default message
	private static final String DEFAULT_MESSAGE = "Unrecognized property %s";


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Response toResponse(UnrecognizedPropertyException exception)
	{
		// The property name fills the %s in DEFAULT_MESSAGE, so an unknown field "colour" gives
		// "Unrecognized property colour", wrapped in an ExceptionMessage and sent as JSON.
		return Response.status(Response.Status.BAD_REQUEST).entity(new ExceptionMessage(String.format(DEFAULT_MESSAGE, exception.getUnrecognizedPropertyName()))).type(MediaType.APPLICATION_JSON).build();
	}
}
