/*
 * Sets up the application process. onCreate opens the multi-process "data" preferences and
 * initialises AppProperties with an app directory chosen from a preference flag. It also seeds
 * MiscUtils with the current time. Only when /proc or the framework reports the process name equal
 * to the package name does it run the main-process setup. That setup moves the old volatile cache
 * directory, creates the storage directories and the logger, and inits DataCenter and the share
 * launchers. It then installs the crash handler, initialises the glass SDK with
 * LqGlassEventReceiver, registers GlassMediaSource and sets up the resource loaders. Every process
 * also adds a lifecycle observer that runs BackgroundTask on the computation scheduler when the
 * app goes to the background.
 */
package com.zenvevio.glass.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zenvevio.glass.common.core.DataCenter;

import app.common.AppProperties;
import app.common.IOUtil;

import app.crash.BackgroundTask;
import app.crash.CrashHandler;

import galleryregistry.GalleryRegistry;

import app.glass.core.GlassSdk;

import glass.GlassLog;
import glass.GlassUtils;

import log.Logger;
import logging.LoggerConfig;

import app.util.MiscUtils;

import resid.ResIdLoader;
import resloader.ResLoader;
import respath.ResPathLoader;

import share.ShareLauncher;

import app.storage.StoragePaths;

import java.io.BufferedReader;
import java.io.FileReader;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LQApplication extends Application {
    /**
     * Assigned at the start of onCreate; getAppDir reads it, so getAppDir must not run before
     * that.
     */
    private SharedPreferences preferences;

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    private String getAppDir() {
        // On first run the flag is written as false with a synchronous commit, so the key exists
        // before any other process sharing this file reads it.
        if (!preferences.contains("appdir_under_sdcard")) {
            preferences.edit().putBoolean("appdir_under_sdcard", false).commit();
        }
        boolean appDirUnderSdcard = preferences.getBoolean("appdir_under_sdcard", false);
        String appDir = null;
        // Unless the flag is true, the app-specific external files directory is used;
        // getExternalFilesDir returns null when external storage is unavailable, and that case
        // falls through to the shared-storage fallback.
        if (!appDirUnderSdcard && getExternalFilesDir(null) != null) {
            appDir = getExternalFilesDir(null).getAbsolutePath();
        }
        if (appDir == null) {
            String baseDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // For example, with the external storage root at /storage/emulated/0, the result is
            // /storage/emulated/0/Tonot.
            appDir = baseDir + "/Tonot";
        }
        return appDir;
    }

    /**
     * 获取指定进程的名字
     *
     * @param pid 进程ID
     * @return 进程的名字
     */
    private static String readProcessName(int pid) {
        String processName = null;
        BufferedReader cmdlineReader = null;

        try {
            // /proc/<pid>/cmdline holds NUL-separated arguments with no newline, so readLine
            // returns the whole content; trim strips trailing NULs because they are below U+0020.
            cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));

            processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
        } catch (Throwable e) {
            Logger.error("LQApplication", "can't read process name");
        } finally {
            GlassUtils.closeQuietly(cmdlineReader);
        }
        // A host without /proc/<pid> (the JVM under Robolectric) names the process through the
        // framework.
        if (TextUtils.isEmpty(processName) && Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        }

        // The result can still be null or empty below API 28; onCreate then treats the process as
        // non-main and skips initMainProcess.
        return processName;
    }

    private void initLogger(String suffix) {
        /* Ensures dirs exist */
        GlassUtils.ensureDirectory(StoragePaths.baseDir);
        // The directories are created before LoggerConfig is built so that logsDir exists when the
        // logger opens its files.
        GlassUtils.ensureDirectory(StoragePaths.resUnlimitDir);
        GlassUtils.ensureDirectory(StoragePaths.oneoffLimitDir);
        GlassUtils.ensureDirectory(StoragePaths.commonLimitDir);
        GlassUtils.ensureDirectory(StoragePaths.logsDir);
        GlassUtils.ensureDirectory(StoragePaths.volatileCacheDir);

        /* Initialize log component ASAP. */
        LoggerConfig loggerConfig = new LoggerConfig(StoragePaths.logsDir, "Lq", suffix);
        Logger.setConfig(loggerConfig);
        Logger.setLevel(2);
        Logger.setEnabled(false);
        Logger.info("LQApplication", getBuildInfo());

        // DataCenter is only initialised in the main process; LqGlassEventReceiver writes to it
        // through DataCenter.getOperator().
        DataCenter.getInstance().init(this);

        ShareLauncher.launch(this, "com.zenvevio.glass", "externalshare");
        ShareLauncher.launch(this, "com.zenvevio.glass", "weishieditor");
    }

    private void registerEventReceivers() {
        // The printer is installed before the SDK is initialised, so messages the SDK logs during
        // init already go through printLog.
        GlassLog.setPrinter((priority, tag, message) -> printLog(priority, tag, message));
        GlassSdk.getInstance().init(this, new LqGlassEventReceiver());

        // The media save path is set only if storage permission is granted at startup; otherwise
        // this method leaves it unset.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            GlassSdk.getInstance().setMediaSavePath(StoragePaths.glassMediaDir);
        }
    }

    /**
     * 应用主进程初始化
     */
    private void initMainProcess() {
        /* 需放在记日志之前. */
        final String oldLocation = StoragePaths.volatileCacheDir;
        // The rename happens only when the deprecated location does not exist yet; if both exist,
        // the old directory stays where it is and initLogger reuses it.
        if (IOUtil.fileExists(oldLocation)) {
            final String newLocation = StoragePaths.volatileCacheDeprecatedDir;
            if (!IOUtil.fileExists(newLocation)) {
                IOUtil.renameFile(oldLocation, newLocation);
            }
        }

        // The suffix is passed through to LoggerConfig for the main process's log files.
        initLogger(".olog");

        // The crash handler is installed before the glass SDK is initialised, so crashes during
        // SDK setup are also covered.
        startBackgroundTasks();
        registerEventReceivers();

        // Only the class is registered; when GlassMediaSource is built it reads the context from
        // AppProperties, which onCreate has already initialised.
        GalleryRegistry.register("gallery_source_glass", GlassMediaSource.class);

        //注册Res加载器
        ResLoader.with(this)
                .addLoader(new ResPathLoader())
                .addLoader(new ResIdLoader());

        onAppInit();
    }

    /**
     * GlassLog's priorities 0 fatal, 1 verbose, 2 debug, 3 info, 4 warn map to error, verbose,
     * debug, info, warn; any other value is dropped. The "%s" format keeps a '%' inside msg from
     * being read as a format specifier.
     */
    private static void printLog(final int priority,
                                 @NonNull final String tag,
                                 @NonNull final String msg) {
        switch (priority) {
            case 1:
                Logger.verboseFormat(tag, "%s", msg);
                break;

            case 2:
                Logger.debugFormat(tag, "%s", msg);
                break;

            case 3:
                Logger.infoFormat(tag, "%s", msg);
                break;

            case 4:
                Logger.warnFormat(tag, "%s", msg);
                break;

            case 0:
                Logger.errorFormat(tag, "%s", msg);
                break;

            default:
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files are loadable by the time any
        // startup code touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // preferences must be set before getAppDir, and AppProperties must be initialised before
        // initMainProcess, which depends on it through GlassMediaSource and the storage paths.
        preferences = getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        AppProperties.init(this, getAppDir());
        MiscUtils.setRandomSeed(System.currentTimeMillis());
        String processName = readProcessName(android.os.Process.myPid());
        String pkgName = getApplicationContext().getPackageName();
        // Secondary processes, whose names differ from the package name, skip all main-process
        // setup and only get the lifecycle observer.
        if (pkgName.equals(processName)) {
            initMainProcess();
        }

        // Registered in every process, including ones where initMainProcess did not run.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplictionLifecyceObserver());
    }

    private static String getBuildInfo() {
        return "\n[branch] master\n[rev   ] 2c91d51\n[time  ] 2022-05-20 14:37:41 +0800";
    }

    private void startBackgroundTasks() {
        CrashHandler.getInstance().install();
    }

    private void onAppInit() {
    }

    private class ApplictionLifecyceObserver implements LifecycleObserver {
        /**
         * ProcessLifecycleOwner dispatches ON_STOP for the whole app once its last activity stops,
         * not for each individual activity.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onBackground() {
            // BackgroundTask is used as a Callable; the subscription is not kept, so each
            // background transition starts a new run with no cancellation.
            Observable.fromCallable(new BackgroundTask())
                    .subscribeOn(Schedulers.computation())
                    .subscribe();
        }
    }
}
