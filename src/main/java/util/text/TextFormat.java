/*
 * Builds framed text dumps of Properties, with each key padded to a fixed column. Lines end with
 * the platform line separator, or "\n" if that property is missing.
 */
package util.text;

import app.tag.Tags;

import java.util.Enumeration;
import java.util.Properties;

public class TextFormat {

    private static final String className = Tags.class.getName();

    private static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Pads on the right up to desiredLen; longer strings come back unchanged. Example: "ab", 5,
     * '.' leaves i at 3, so the loop appends three dots and returns "ab...".
     */
    public static String padRight(String currentStr, int desiredLen, char pad) {

        if (currentStr.length() >= desiredLen) {
            return currentStr;
        }

        StringBuffer buf = new StringBuffer(desiredLen);
        buf.append(currentStr);
        int i = desiredLen - currentStr.length();

        while (--i >= 0) {
            buf.append(pad);
        }

        return buf.toString();
    }

    public static String dumpProperties(Properties prop, String flag) {

        StringBuffer sb = new StringBuffer();

        // propertyNames also lists keys from the default properties, and getProperty falls back to
        // them, so defaults are printed too.
        Enumeration names = prop.propertyNames();

        int leftMargin = 28;
        sb.append(lineSeparator);
        sb.append("============== " + flag + " ==============");

        sb.append(lineSeparator);
        while (names.hasMoreElements()) {
            String key = (String)names.nextElement();
            Object value = prop.getProperty(key);
            // Keys shorter than 28 chars are padded so the colons line up; longer keys push their
            // colon further right.
            sb.append(padRight(key, leftMargin, ' ') + ":  " + value + lineSeparator);
        }

        sb.append("==========================================" + lineSeparator);

        return sb.toString();
    }

}
