/*
 * Mutable boolean box for passing a value back through an argument.
 */
package app.holder;

public class BooleanHolder
{
    public boolean value;

    public BooleanHolder(boolean v)
    {
        value = v;
    }
}
