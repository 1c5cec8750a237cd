/*
 * Null-tolerant emptiness check: a null collection counts as empty.
 */
package app.util;

import java.util.Collection;

public class CollectionUtils {
    public static <T> boolean isEmpty(Collection<T> arr)
    {
        return arr == null || arr.size() == 0;
    }
}
