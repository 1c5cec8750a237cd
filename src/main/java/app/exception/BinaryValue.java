package app.exception;

/**
 * Value that is available both as a string and as raw bytes.
 */
public interface BinaryValue 
{
    /**
     * The same value in string form. toBytes gives it as raw bytes.
     */
    public String getValue();
    
    public byte[] toBytes();
}
