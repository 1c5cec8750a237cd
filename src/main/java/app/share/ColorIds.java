package app.share;

/**
 * Status text colors: colorHighlight when the text is highlighted, colorNormal otherwise.
 */
public final class ColorIds {
	public static final int colorNormal = 0x7f06002c;
	public static final int colorHighlight = 0x7f060069;
}
