package app.exception;

/**
 * Writer of structural tokens and values that an {@link Encoder} drives.
 */
public abstract class Generator
{
}
