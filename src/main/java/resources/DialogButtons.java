/*
 * Positive uses the first-choice style and negative the other-choice one, both without shadow.
 */
package resources;

import com.zenvevio.glass.R;

/**
 * Dialog button styles.
 */
public final class DialogButtons {
    public static final int positive = R.style.first_choice_no_shadow;
    public static final int negative = R.style.another_choice_no_shadow;
}
