/*
 * Mutable int box for passing a value back through an argument.
 */
package app.holder;

public class IntHolder
{
    public int value;

    public IntHolder(int v)
    {
        value = v;
    }
}
