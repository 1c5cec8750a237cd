/*
 * Stateless formatting of a playback time; whole seconds only, with milliseconds truncated.
 */
package media;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as mm:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter {
    public static String formatTime(long millis) {
        // Integer division drops the remainder: 59999 ms gives 59 s, shown as "00:59", and 3725000
        // ms gives 3725 s, shown as "1:02:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // The hour is not zero-padded and minutes wrap at 60 here, unlike the short form,
            // where minutes count on past 59 only below an hour.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
