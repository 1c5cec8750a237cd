/*
 * Checked exception for cursor-to-entity failures; prefixes the message and keeps the cause.
 */
package glass.storage;

public class CursorConvertException extends Exception
{
	public CursorConvertException (String message, Throwable t)
	{
		super ("CursorConvertException: " + message, t);
	}
}
