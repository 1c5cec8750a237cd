/*
 * Deletes the deprecated volatile cache folder and returns IOUtil.deleteFile's result as the
 * task's Boolean.
 */
package app.crash;

import app.common.IOUtil;
import app.storage.StoragePaths;

import java.util.concurrent.Callable;

/**
 * Runs when the whole app goes to the background: removes the cache folder that start-up set
 * aside as deprecated.
 */
public class BackgroundTask implements Callable<Boolean> {

    @Override
    public Boolean call() {
        return IOUtil.deleteFile(StoragePaths.volatileCacheDeprecatedDir);
    }
}
