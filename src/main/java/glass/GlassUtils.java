/*
 * Collects static helpers the SDK uses around captured media and device state: removing and
 * registering files in the Android media store, reading capture times from EXIF or MP4 metadata,
 * reading video length, and checking Bluetooth and GPS. The media-store helpers get their
 * ContentResolver or scan context from GlassSdk.getContext(), so the SDK must have a context
 * before they are called. Most failures become neutral results (0, false or a quiet return) with a
 * log line or printed stack trace; getVideoDuration instead declares IOException.
 */
package glass;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.glass.core.GlassSdk;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

/**
 * Glass SDK的工具集合类
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class GlassUtils {
    private static final String TAG = "GlassUtils";

    /**
     * 从媒体存储中删除指定的文件
     * @param path 文件路径
     * @param video true时，删除path为路径的视频，否则删除图片
     */
    public static void deleteMediaFromStore(String path, boolean video) {
        // A null or empty path returns at once, without touching the media store.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // 删除指定文件
        ContentResolver resolver = GlassSdk.getContext().getContentResolver();
        // Rows are matched by exact equality of the _data column with path, so the path must be
        // spelled as the media store recorded it, and only the chosen table (video or images) is
        // searched.
        if (video) {
            resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
        } else {
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
        }
    }

    /**
     * 从图片文件中获取Exif的创建时间
     * @param filePath 图片路径
     * @return 创建时间，毫秒，无法获取时返回0
     */
    public static long getExifDate(String filePath) {
        // Stays 0 when the file can't be opened, has no DateTime tag, or the tag doesn't parse.
        long time = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            String dateText = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if (null != dateText) {
                // EXIF stores DateTime with colons in the date part and no zone, so it is parsed
                // in the device's default time zone; the result is epoch milliseconds.
                time = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(dateText).getTime();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 从视频文件中获取创建时间
     * @param filePath 文件路径
     * @return 创建时间，毫秒，无法获取时返回0
     */
    public static long getVideoCreationDate(String filePath) {
        long time = 0;
        try {
            // Parses the file as an MP4 container with mp4parser; any failure while parsing or
            // reading metadata lands in the catch below and yields 0.
            List<Track> tracks = MovieCreator.build(filePath).getTracks();
            if (tracks != null && tracks.size() > 0) {
                // 取最后一个条目的创建时间
                Date date = tracks.get(tracks.size() - 1).getTrackMetaData().getCreationTime();
                if (null != date) {
                    time = date.getTime();
                }
            }
        } catch (Exception e) {
            // Only a debug line is logged, without the exception, so the caller just sees 0.
            GlassLog.debug(TAG, "get VideoCreationDate failed");
        }
        return time;
    }

    /**
     * 获取蓝牙的状态
     * @return true表示蓝牙已开
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is reported as
        // disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 获取Gps是否打开
     * @param context 应用上下文
     * @return true表示已开启定位
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnable;
        try {
            // Any exception here, including one from a null LocationManager, is logged as a
            // warning and treated as GPS off.
            gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            GlassLog.warn(TAG, "failed to check gps state");
            gpsEnable = false;
        }
        return gpsEnable;
    }

    /**
     * 确保路径中的目录存在，若不存在则自动创建
     * @param path 目录路径
     * @return true表示目录存在或创建成功
     */
    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        boolean exists = file.exists();
        // mkdirs also creates missing parent directories and returns false if any of them cannot
        // be made.
        if (!exists) {
            exists = file.mkdirs();
        } else {
            // An existing path that is a regular file counts as failure, since it can't serve as
            // the directory.
            exists = file.isDirectory();
        }
        return exists;
    }

    /**
     * 获取视频文件的时长
     * @param videoPath 视频文件路径
     * @return 视频文件时长
     * @throws IOException 解析失败时抛出异常
     */
    public static int getVideoDuration(String videoPath) throws IOException {
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The duration is a decimal string of milliseconds; when it is absent the result stays
            // 0.
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                // A non-numeric value raises NumberFormatException, which is not caught here.
                duration = Integer.parseInt(durationText);
            }
        } finally {
            // Runs in finally so the retriever is freed even when setDataSource or parsing throws.
            retriever.release();
        }
        return duration;
    }

    /**
     * 删除文件
     * @param file 文件
     * @return true表示删除成功
     */
    public static boolean deleteFile(File file) {
        boolean result = true;
        // A null file counts as success, so callers get true when there was nothing to delete.
        if (file != null) {
            result = file.delete();
            GlassLog.debugFormat(TAG, "delete file %s, result: %b", file.getPath(), result);
        }
        return result;
    }

    /**
     * 重命名文件
     * @param from 原文件
     * @param to 目标文件
     * @return true表示重命名成功
     */
    public static boolean renameFile(File from, File to) {
        boolean result = true;
        // A null source returns true without renaming; renameTo can return false, for example when
        // the target is on another file system.
        if (from != null) {
            result = from.renameTo(to);
            GlassLog.verboseFormat(TAG, "rename file %s -> %s, result: %b", from.getAbsolutePath(),
                    to.getAbsolutePath(), result);
        }
        return result;
    }

    /**
     * 把路径文件添加到媒体库列表中，以方便相册等类似的应用扫描到该文件
     * @param file 文件路径
     * @param isVideo 是否为视频类型的文件
     */
    public static void scanMediaFile(String file, boolean isVideo) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        String[] paths = new String[]{file};
        // The MIME type comes only from isVideo (mp4 or jpg), whatever the file's own extension
        // is.
        String extension = isVideo ? "mp4" : "jpg";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String[] mimes = new String[]{mime};
        // The scan runs asynchronously with no completion callback, so the file may not be in the
        // media store yet when this returns.
        MediaScannerConnection.scanFile(GlassSdk.getContext(), paths, mimes, null);
    }

    /**
     * 安静的关闭一个可关闭的IO对象，如果关闭失败也不抛出异常
     * @param closeable 可关闭的IO对象
     * @return true表示关闭成功或关闭时IO对象为null
     */
    public static boolean closeQuietly(Closeable closeable) {
        // null counts as success; an IOException from close is swallowed and shows only as false.
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 获取字符串是否为空（null或长度为0）
     * @param str 字符串
     * @return true字符串为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 检查端口是否在1~65535之间
     * @param port 端口
     * @return true表示端口合法
     */
    public static boolean isValidPort(int port) {
        // Both bounds are inclusive: 1 and 65535 pass, 0 and 65536 fail.
        return port > 0 && port <= 65535;
    }

    /**
     * 将父路径（parent）与子路径（child）拼接为绝对路径
     * @param parent 父路径
     * @param child 子路径
     * @return 绝对路径
     */
    public static String joinPath(String parent, String child) {
        // A relative parent is resolved against the process working directory; a null parent makes
        // child stand alone.
        return new File(parent, child).getAbsolutePath();
    }
}
