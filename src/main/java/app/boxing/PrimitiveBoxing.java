/*
 * Static helpers that turn each of seven primitive types into an Object, for callers that need a
 * reference rather than a raw value.
 */
package app.boxing;

// Boxes primitives into new wrapper instances rather than cached ones
public final class PrimitiveBoxing {
    public static Object boxBoolean(boolean value) {
        return new Boolean(value);
    }

    public static Object boxByte(byte value) {
        return new Byte(value);
    }

    public static Object boxDouble(double value) {
        // Each call makes a distinct object, so two results for equal inputs match with equals but
        // never with ==.
        return new Double(value);
    }

    public static Object boxFloat(float value) {
        return new Float(value);
    }

    public static Object boxInt(int value) {
        return new Integer(value);
    }

    public static Object boxLong(long value) {
        return new Long(value);
    }

    public static Object boxShort(short value) {
        return new Short(value);
    }
}
