/*
 * Integer resource identifiers held as compile-time constants, so their values are inlined
 * wherever they are referenced.
 */
package app.resources;

public final class ResourceIdsA {
    public static final int firstResId = 0x7f060028;
    public static final int secondResId = 0x7f060036;
    public static final int thirdResId = 0x7f0600db;
}
