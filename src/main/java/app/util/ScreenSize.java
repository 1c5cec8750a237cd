/*
 * Mutable width-and-height pair with value equality, usable as a map key as long as it is not
 * changed.
 */
package app.util;

public class ScreenSize {
    /**
     * Changing width or height while this object is a hash set member or map key breaks lookups for
     * it.
     */
    public int width;
    public int height;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof ScreenSize)) return false;
        ScreenSize other = (ScreenSize) o;
        return width == other.width && height == other.height;
    }

    /**
     * Very large widths overflow int and wrap around; the hash stays deterministic, so it remains
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        // Equal sizes give equal hashes, as equals requires. For example, width 2, height 5
        // gives 65431.
        return width * 32713 + height;
    }
}
