/*
 * Holds fixed integer resource ids for colors as compile-time constants.
 */
package app.resid;

public final class ColorIds {
	public static final int colorTextPrimary = 2131099654;
	public static final int colorAccent      = 2131099657;
	public static final int colorDivider     = 2131099665;
}
