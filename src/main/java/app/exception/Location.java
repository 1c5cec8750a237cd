package app.exception;

/**
 * Position in the input where a decoding problem was found.
 */
public class Location
{
}
