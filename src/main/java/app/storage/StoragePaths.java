/*
 * Constants for the app's storage locations, each built from the app name in AppProperties except
 * the media directory. Interface fields are static and final, so they are computed once, when the
 * interface is first initialized.
 */
package app.storage;

import android.os.Environment;

import app.common.AppProperties;

public interface StoragePaths {
    String primaryRoot = AppProperties.getInstance().getPackageName();
    String baseDir = AppProperties.getInstance().getAppName();

    String resUnlimitDir = baseDir + "/res_unlimit";
    String oneoffLimitDir = baseDir + "/oneoff_limit";
    String commonLimitDir = baseDir + "/common_limit";
    String logsDir = baseDir + "/logs";
    /**
     * Unlike the others, this is an absolute path on external storage and is not relative to
     * baseDir.
     */
    String glassMediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tonot/glass_medias";
    String volatileCacheDir = baseDir + "/volatile_cache";
    String volatileCacheDeprecatedDir = baseDir + "/volatile_cache_deprecate";
}
