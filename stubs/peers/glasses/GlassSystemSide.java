package glasses;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.zenvevio.glass.sdk.framework.SyncData;

/**
 * Stands in for the glasses' system side: the log they keep (served as readlogs.cgi) and the
 * firmware package the phone uploads (uploadrom.cgi), which the glasses install when the phone
 * asks (update type 2). It keeps both in files, so the HTTP side and the BLE side may each hold
 * an instance on the same folder.
 */
public class GlassSystemSide {
    private final File logFile;
    private final File romFile;

    public GlassSystemSide(File root) {
        root.mkdirs();
        logFile = new File(root, "system.log");
        romFile = new File(root, "rom.pkg");
    }

    public synchronized void log(String line) {
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized byte[] readLogs() throws IOException {
        return logFile.exists() ? Files.readAllBytes(logFile.toPath()) : new byte[0];
    }

    /** Keeps an uploaded package whose MD5 is the one named with it. */
    public synchronized boolean acceptRom(String md5, byte[] rom) throws IOException {
        String actual = md5(rom);
        if (!actual.equalsIgnoreCase(md5)) {
            log("rom upload rejected: md5 " + actual + " != " + md5);
            return false;
        }
        Files.write(romFile.toPath(), rom);
        log("rom uploaded: " + rom.length + " bytes, md5 " + actual);
        return true;
    }

    /** True when the uploaded package is the one with this MD5. */
    public synchronized boolean hasRom(String md5) {
        try {
            return romFile.exists() && md5(Files.readAllBytes(romFile.toPath())).equalsIgnoreCase(md5);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installs the uploaded package the phone named (update type 2): the update messages the
     * glasses then push, progress (13) and the upgrade start (12, state 4), or state 7 when no such
     * package was uploaded. Returns the version now running.
     */
    public String install(SyncData offer, String version, List<SyncData> pushes) {
        if (!offer.getBoolean("use_package_from_boa", false) || !hasRom(offer.getString("md5"))) {
            log("upgrade refused: no uploaded package with md5 " + offer.getString("md5"));
            pushes.add(update(12, "state", 7));
            return version;
        }
        long total = romFile.length();
        for (long done : new long[] {total / 2, total}) {
            SyncData progress = update(13, "downloadedSize", done);
            progress.putLong("totalSize", total);
            pushes.add(progress);
        }
        pushes.add(update(12, "state", 4));
        log("upgrade " + version + " -> " + offer.getString("vname"));
        return offer.getString("vname");
    }

    private static SyncData update(int type, String key, long value) {
        SyncData data = new SyncData();
        data.setModule("update");
        data.putInt("type", type);
        if (type == 12) {
            data.putInt(key, (int) value);
        } else {
            data.putLong(key, value);
        }
        return data;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
