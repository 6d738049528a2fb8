package io.socket.client;

/*
 * Checked exception with an optional message and cause.
 */
public class f_2 extends Exception
{
	/**
	 * Creates an instance of this exception with a supplied message.
	 *
	 * @param message represents the exception message.
	 */
	public f_2(String message)
	{
		// Keeps the given text as the message, with no cause.
		super(message);
	}

	/**
	 * Creates an instance of this exception with a supplied throwable.
	 *
	 * @param throwable represents the cause of this exception.
	 */
	public f_2(Throwable throwable)
	{
		// The message becomes the cause's toString(), or null when the cause is null.
		super(throwable);
	}

	/**
	 * Creates an instance of this exception with a supplied message and throwable.
	 *
	 * @param message represents the exception message.
	 * @param throwable represents the cause of this exception.
	 */
	public f_2(String message, Throwable throwable)
	{
		super(message, throwable);
	}

	/**
	 * Creates an instance of this exception with no specific message or throwable.
	 */
	public f_2()
	{
		// Both getMessage() and getCause() return null.
		super();
	}
}
