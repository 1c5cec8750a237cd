package app.exception;

/**
 * Base type of the containers in this package.
 */
public abstract class Container
{
}
