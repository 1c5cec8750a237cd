/*
 * Round-trips itself through the shared Gson instance: save writes this object, overwriting the
 * file, and load reads such a file and replaces nodes with its list rather than merging.
 */
package app.gallery.cache;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The disk cache's index, stored as JSON.
 */
public class IndexFile {
    public List<IndexNode> nodes = new ArrayList<>();

    public void load(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            nodes = GsonHolder.getGson().fromJson(reader, IndexFile.class).nodes;
        }
    }

    public void save(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            GsonHolder.getGson().toJson(this, writer);
        }
    }
}
