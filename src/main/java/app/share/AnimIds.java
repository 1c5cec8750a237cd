/*
 * Enter and exit animation ids, held as literal values rather than R references.
 */
package app.share;

/**
 * Animation resource ids that ShareFragment loads for enter and exit.
 */
public final class AnimIds {
	public static final int enterAnim = 0x7f01000a;
	public static final int exitAnim = 0x7f01000b;
	public static final int enterFadeAnim = 0x7f010016;
	public static final int exitFadeAnim = 0x7f010017;
}
