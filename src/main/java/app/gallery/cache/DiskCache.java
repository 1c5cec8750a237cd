/*
 * Stores JPEG-compressed bitmaps under int keys across 25 data files in one directory. An
 * in-memory index maps each key to the file number, byte offset and length of its data, and
 * saveIndex writes it to an index file. Instances come from open, which reads the last written
 * file number from shared preferences, loads the index, then opens all data files. Writes append
 * to the first data file under 2 MB. When every file has reached that size, the file after the
 * last one written is emptied and its index entries are dropped. flush and close persist the index
 * and the file number.
 */
package app.gallery.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.SparseArray;

import app.util.BitmapUtils;
import app.log.Logger;
import app.util.CollectionUtils;
import glass.GlassUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**************************************
 * disk cache
 **************************************/
public class DiskCache {
    /**
     * Maps each key to the node giving its file number, offset and length, and is rebuilt from the
     * index file on open.
     */
    SparseArray<IndexNode> indexNodes;
    /**
     * Holds one handle per data file, where the list position is the file number; it is null after
     * a failed open, which turns get and put into no-ops.
     */
    List<RandomAccessFile> dataFiles;
    File cacheDir;
    /**
     * Starts true, so the first flush always runs; it is set again after each successful put.
     */
    boolean dirty;
    /**
     * Number of the data file last written. It is restored from and saved to shared preferences,
     * and it decides which file is recycled when all are full.
     */
    int currentSuffix = 0;

    DiskCache(File dir) {
        dirty = true;
        if (dir == null) {
            throw new IllegalArgumentException("save dir is null");
        }

        // A failed mkdirs is only logged; opening the data files then fails and leaves dataFiles
        // null.
        if (!dir.isDirectory()) {
            boolean mkdirRet = dir.mkdirs();
            Logger.debug("GalleryDiskCache",
                    "dir[%s] not exist, try to create it, result[%B]",
                    dir.getAbsolutePath(), mkdirRet);
        }

        cacheDir = dir;
        indexNodes = new SparseArray<>();
    }

    /**
     * Ignores null and logs a close failure instead of throwing, so cleanup paths continue.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            Logger.error("GalleryDiskCache", "want close %s fail: %s", closeable.getClass().getName(), e.getMessage());
            e.printStackTrace();
        }
    }

    public static DiskCache open(File dir) {
        // Steps run in this order: read the stored file number, load the index, then open all 25
        // data files.
        DiskCache diskCache = new DiskCache(dir);
        diskCache.loadSuffix();
        diskCache.loadIndex();
        diskCache.openDataFiles(-1);
        return diskCache;
    }

    /**
     * Returns -1 when no files are open; otherwise a file with room, or a freshly emptied one when
     * all are full.
     */
    int getWritableSuffix() {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return -1;
        }

        int suffix = findAvailableSuffix();
        if (suffix < 0) {
            // all data files are full: recycle the one after the last written
            Logger.debug("GalleryDiskCache", "check Data Size currentSuffix: %d", currentSuffix);
            // Wraps around the 25 files, e.g. last written 24 gives 0 and last written 3 gives 4.
            if (currentSuffix + 1 >= 25) {
                suffix = 0;
            } else {
                suffix = currentSuffix + 1;
            }

            resetIndexAndData(suffix);
        }
        return suffix;
    }

    /**
     * Closes every handle but keeps them in the list, so openDataFiles must run before the files
     * are used again.
     */
    synchronized void closeDataFiles() {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return;
        }

        for (RandomAccessFile file : dataFiles) {
            closeQuietly(file);
        }
    }

    /**
     * With a negative idx, this deletes the index file, clears the index, and closes and deletes
     * all 25 data files. Otherwise it drops only the entries stored in file idx, saves the index,
     * and closes and deletes that one file, whose closed handle stays in the list until
     * openDataFiles(idx).
     */
    void resetFiles(int idx) {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return;
        }

        if (idx < 0) {
            GlassUtils.deleteFile(new File(cacheDir, "cache.idx"));
            indexNodes.clear();
        } else {
            // update index
            SparseArray<IndexNode> newIndexNodes = new SparseArray<>();
            for (int i = 0; i < indexNodes.size(); i++) {
                IndexNode indexNode = indexNodes.valueAt(i);
                if (indexNode.suffix != idx) {
                    newIndexNodes.put(indexNodes.keyAt(i), indexNode);
                }

                Logger.verbose("GalleryDiskCache", "indexNode " + indexNode);
            }

            indexNodes = newIndexNodes;
            saveIndex();
        }

        // update data
        if (idx < 0) {
            closeDataFiles();
            for (int i = 0; i < 25; i++) {
                GlassUtils.deleteFile(new File(cacheDir, getDataFileName(i)));
            }
        } else {
            closeQuietly(dataFiles.get(idx));
            GlassUtils.deleteFile(new File(cacheDir, getDataFileName(idx)));
        }
    }

    /**
     * Looks up the node, seeks to its offset and reads its length in bytes. A read error or
     * undecodable bytes removes the key from the index, so later lookups miss instead of retrying.
     */
    public Bitmap getBitmap(int key) {

        if (dataFiles == null || dataFiles.size() <= 0) {
            Logger.warn("GalleryDiskCache", "want to get bitmap, but data file is null");
            return null;
        }

        IndexNode idxN = indexNodes.get(key);
        if (idxN == null) {
            return null;
        }

        byte[] data = new byte[idxN.length];
        try {
            Logger.debug("GalleryDiskCache",
                    "read data, beg pos %d, length %d",
                    idxN.offset, idxN.length);
            RandomAccessFile dataFile = dataFiles.get(idxN.suffix);
            dataFile.seek(idxN.offset);
            dataFile.read(data, 0, idxN.length);
        } catch (Exception e) {
            Logger.warnFormat("GalleryDiskCache", "read data fail, key[%d]: %s", key, e.getMessage());
            indexNodes.remove(key);
            return null;
        }

        Bitmap value = BitmapUtils.decodeFromBytes(data);
        if (null != value) {
            Logger.debug("GalleryDiskCache", "get bitmap from disk cache ok, wh[%d, %d]", value.getWidth(),
                    value.getHeight());
        } else {
            indexNodes.remove(key);
        }

        return value;
    }

    /**
     * Index of the first data file below 2 MB, or -1 if all are full.
     */
    public synchronized int findAvailableSuffix() {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return 0;
        }
        int suffix = -1;
        try {
            int i = -1;
            for (RandomAccessFile dataFile : dataFiles) {
                ++i;
                if (dataFile.length() < 2097152L)  {
                    suffix = i;
                    break;
                }
            }
        } catch (IOException e) {
            Logger.error("GalleryDiskCache", "get file size failed, errMsg: %s", e.getMessage());
        }
        return suffix;
    }

    /**
     * A negative idx or a null list reopens all 25 files in "rw" mode, which creates missing ones.
     * Otherwise it replaces only slot idx, keeping the list positions equal to file numbers. Any
     * failure sets dataFiles to null, which disables the cache.
     */
    synchronized void openDataFiles(int idx) {
        try {
            if (idx < 0 || dataFiles == null) {
                dataFiles = new ArrayList<>();
                for (int i = 0; i < 25; ++i) {
                    RandomAccessFile f = new RandomAccessFile(new File(cacheDir, getDataFileName(i)), "rw");
                    dataFiles.add(f);
                }
            } else {
                RandomAccessFile f = new RandomAccessFile(new File(cacheDir, getDataFileName(idx)), "rw");
                dataFiles.remove(idx);
                dataFiles.add(idx, f);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("GalleryDiskCache", "create data file error", e);
            dataFiles = null;
        }
    }

    void loadIndex() {
        final File indexFile = new File(cacheDir, "cache.idx");
        // A missing or empty index file leaves the index empty without touching the data files.
        if (!indexFile.exists() || indexFile.length() == 0) {
            Logger.info("GalleryDiskCache", "index file is not exist or empty file");
            return;
        }

        IndexFile idxFile = new IndexFile();
        try {
            idxFile.load(indexFile);
        } catch (Exception e) {
            Logger.errorWithThrowable("GalleryDiskCache", "load index file error", e);
            // An unreadable index wipes the index and data and continues with an empty node list.
            resetFiles(-1);
            idxFile = new IndexFile();
        }

        indexNodes.clear();
        if (!CollectionUtils.isEmpty(idxFile.nodes)) {
            // Rebuilds the map by node key, so a later node with a repeated key replaces an
            // earlier one.
            for (IndexNode idxN : idxFile.nodes) {
                indexNodes.put(idxN.key, idxN);
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, picks a writable file, and appends
     * the bytes at that file's end. An existing node for the key is reused, so the index then
     * points at the new bytes while the old ones stay in the file.
     */
    public void putBitmap(int key, Bitmap value) {
        if (dataFiles == null || dataFiles.size() <= 0) {
            Logger.warn("GalleryDiskCache", "want to put bitmap, but data file is null");
            return;
        }

        if (value == null) {
            Logger.warn("GalleryDiskCache", "put bmp, value error: null");
            return;
        }

        Logger.debug("GalleryDiskCache", "put bmp key[%d] size[%d, %d]", key, value.getWidth(),
                value.getHeight());

        int suffix = getWritableSuffix();
        if (suffix < 0) {
            Logger.warn("GalleryDiskCache", "put bmp, file suffix < 0");
            return;
        }

        IndexNode idxN = indexNodes.get(key);
        if (idxN == null) {
            idxN = new IndexNode();
            idxN.key = key;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            value.compress(Bitmap.CompressFormat.JPEG, 100, bout);
        } catch (Exception e) {
            Logger.error("GalleryDiskCache", "compress bmp error:%s", e.getMessage());
            closeQuietly(bout);
            return;
        } catch (OutOfMemoryError e) {
            Logger.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            return;
        }

        try {
            RandomAccessFile dataFile = dataFiles.get(suffix);

            // append at the end of the current data file
            idxN.offset = dataFile.length();
            idxN.suffix = suffix;
            idxN.length = bout.size();

            byte[] b = bout.toByteArray();
            dataFile.seek(idxN.offset);
            dataFile.write(b);
            // Updated only after a successful write, so a failed put does not move the recycling
            // point.
            currentSuffix = suffix;

        } catch (Exception e) {
            Logger.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            // A failed write discards the target file and its index entries, since the file may
            // now hold partial bytes, and reopens it empty.
            resetIndexAndData(suffix);
            return;
        } catch (OutOfMemoryError e) {
            resetIndexAndData(suffix);
            Logger.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            return;
        } finally {
            closeQuietly(bout);
        }
        dirty = true;
        // The entry is stored in the index only after its bytes were written.
        indexNodes.put(key, idxN);
    }

    public void close() {
        // Saves the index before closing the files, then persists the last written file number.
        saveIndex();
        closeDataFiles();
        saveSuffix();
    }

    public int loadSuffix() {
        int val = 0;
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences(AppContext.getPrefsName(), Context.MODE_PRIVATE);
        // Defaults to file 0 when nothing has been stored yet.
        val = preferences.getInt("com.lemon.faceu.gallery.cache.suffix", 0);
        currentSuffix = val;
        return val;
    }

    /**
     * Empties the given file and its index entries, then reopens the file with a new empty handle
     * in the same slot.
     */
    void resetIndexAndData(int suffix) {

        Logger.debug("GalleryDiskCache", "jacks reset Index and Data: %d", suffix);

        resetFiles(suffix);
        openDataFiles(suffix);
    }

    public void saveSuffix() {
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences(AppContext.getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit()
                .putInt("com.lemon.faceu.gallery.cache.suffix", currentSuffix)
                .commit();
    }

    void saveIndex() {
        IndexFile indexFile = new IndexFile();
        for (int i = 0; i < indexNodes.size(); ++i) {
            IndexNode idxN = indexNodes.valueAt(i);
            // Inserting at the front reverses SparseArray's ascending key order, so the saved list
            // runs from highest key to lowest.
            indexFile.nodes.add(0, idxN);
        }

        File idxFile = new File(cacheDir, "cache.idx");
        try {
            indexFile.save(idxFile);
        } catch (Exception e) {
            Logger.errorWithThrowable("GalleryDiskCache", "save index data error", e);
        }
    }

    /**
     * Does nothing unless a put happened since the last flush. Otherwise it saves the index,
     * closes and reopens all data files, and stores the file number.
     */
    public void flush() {
        if (!dirty) {
            return;
        }
        dirty = false;
        saveIndex();
        closeDataFiles();
        openDataFiles(-1);
        saveSuffix();
    }

    /**
     * File 0 has no number suffix, e.g. 0 gives "cache.data" and 3 gives "cache.data3".
     */
    public String getDataFileName(int idx) {
        return "cache.data"
                + (idx == 0 ? "" : idx + "");
    }
}
