package com.quavonia.mid.webserver.jetty.exception.handler;

/**
 * Holds a message and renders it as a JSON object.
 */
public class ExceptionMessage
{
	// The template for the message
	private static final String MESSAGE_TEMPLATE = "{\"message\":\"%s\"}";

	// The actual message itself
	private String fMessage;


	/**
	 * Constructor that sets the message
	 * 
	 * @param message The message.
	 */
	public ExceptionMessage(String message)
	{
		fMessage = message;
	}


	/**
	 * Default constructor
	 */
	public ExceptionMessage()
	{
		// Do nothing...
		return;
	}


	/**
	 * Returns the message.
	 * 
	 * @return The message.
	 */
	public String getMessage()
	{
		return fMessage;
	}


	/**
	 * Sets the message.
	 * 
	 * @param message The message.
	 */
	public void setMessage(String message)
	{
		fMessage = message;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// A null message renders as {"message":"null"}. The message is passed as a format
		// argument, so a % inside it is copied as is.
		return String.format(MESSAGE_TEMPLATE, fMessage);
	}
}
