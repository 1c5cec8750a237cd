/*
 * Resource IDs of the typed arrays of share icons and labels.
 */
package app.share;

public final class ArrayIds {
	public static final int iconsArray = 0x7f030000;
	public static final int labelsArray = 0x7f030001;
}
