/*
 * A static name-to-class table; both methods lock on the class, so registering and looking up from
 * different threads work on one consistent map.
 */
package galleryregistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Gallery media sources by name, the "query_source_type" a gallery query carries.
 */
public class GalleryRegistry {

    /**
     * Holds source classes, not instances; the caller creates whatever it needs from the class it
     * gets back.
     */
    private static final Map<String, Class<?>> sources = new HashMap<>();

    public static synchronized void register(String name, Class<?> sourceClass) {
        // Registering an existing name again replaces the class stored earlier under it.
        sources.put(name, sourceClass);
    }

    public static synchronized Class<?> get(String name) {
        // Gives null for a name that was never registered.
        return sources.get(name);
    }
}
