/*
 * Plain record that IndexFile stores through Gson; toString lists all four fields, for logs.
 */
package app.gallery.cache;

/**
 * Where one cached bitmap lies: data file suffix, byte offset and length.
 */
public class IndexNode {
    public int key;
    public int suffix;
    public long offset;
    public int length;

    @Override
    public String toString() {
        return "IndexNode{key=" + key + ", suffix=" + suffix + ", offset=" + offset + ", length=" + length + "}";
    }
}
