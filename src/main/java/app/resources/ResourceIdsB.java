/*
 * Two more integer resource identifiers, also compile-time constants that are copied into each
 * class that reads them.
 */
package app.resources;

public final class ResourceIdsB {
    public static final int firstResId = 0x7f0800bf;
    public static final int secondResId = 0x7f0800c3;
}
