/*
 * A mutable pair of counts that both start at 0 and are set field by field.
 */
package media;

/**
 * Number of photos and videos on the glasses.
 */
public class FileListResult {
    public int pictureCount;
    public int videoCount;
}
