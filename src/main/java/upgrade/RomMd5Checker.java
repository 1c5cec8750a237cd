/*
 * A Callable, so it can run off the main thread; the comparison ignores case, so an upper-case MD5
 * in the offer matches a lower-case file hash.
 */
package upgrade;

import java.util.concurrent.Callable;

import app.common.IOUtil;

/**
 * Tells whether the ROM file at a path has the MD5 the FOTA offer named.
 */
public class RomMd5Checker implements Callable<Boolean> {
    private final String path;
    private final String md5;

    public RomMd5Checker(String path, String md5) {
        this.path = path;
        this.md5 = md5;
    }

    @Override
    public Boolean call() {
        // equalsIgnoreCase returns false when the file hash is null.
        return md5.equalsIgnoreCase(IOUtil.getFileMd5(path));
    }
}
