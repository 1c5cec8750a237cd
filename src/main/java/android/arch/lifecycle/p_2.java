/*
 * Declares an empty public abstract class with no members.
 */
package android.arch.lifecycle;

abstract public class p_2 {
}
