/*
 * Abstract subclass of Container that declares no members of its own.
 */
package app.exception;

public abstract class AbstractContainer extends Container
{
}
