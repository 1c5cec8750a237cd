/*
 * Holds one fixed integer resource id for a drawable icon.
 */
package app.resid;

public final class IconIds {
	public static final int iconDrawable = 2131230780;
}
