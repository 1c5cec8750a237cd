/*
 * Converts a password string to single-line Base64 text.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The form in which a glasses password travels over the link: Base64 of its UTF-8 bytes.
 */
public class PasswordEncoder {

    public static String encode(String password) {
        // NO_WRAP keeps the output on one line with no trailing newline; for example, "abc" gives
        // "YWJj".
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
