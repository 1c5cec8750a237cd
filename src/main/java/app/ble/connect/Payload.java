/*
 * Mutable holder for a tag, a type code, a byte array and a length; the length is set separately
 * and is not derived from the data, and getData returns the stored array itself.
 */
package app.ble.connect;

public class Payload {
    private String tag = null;
    private int length;
    private byte[] data = null;
    private int type;

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return this.type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }
}
