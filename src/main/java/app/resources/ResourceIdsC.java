/*
 * Resource identifiers named for positive and negative button styles, kept as inlined compile-time
 * int constants.
 */
package app.resources;

public final class ResourceIdsC {
    public static final int negativeButtonStyle = 0x7f0e01a0;
    public static final int positiveButtonStyle = 0x7f0e01a1;
}
