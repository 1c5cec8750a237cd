package app.text;

import com.fasterxml.jackson.core.io.CharTypes;

public final class StringEscapes {
    /** Appends the text with JSON escapes, as jackson-core's CharTypes does. */
    public static void appendQuoted(StringBuilder sb, String content) {
        CharTypes.appendQuoted(sb, content);
    }
}
