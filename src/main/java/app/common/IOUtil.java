/*
 * File helpers working directly on java.io. They zip a list of files into one archive, build a
 * File under a directory made on demand, and hash a file to hex MD5 or SHA-1 through a
 * memory-mapped read. They also read and write text, delete recursively, rename, and check
 * existence. Most methods catch failures and log them, reporting through a null, false, zero or
 * empty result instead of throwing.
 */
package app.common;

import android.support.annotation.WorkerThread;

import app.log.Logger;
import app.util.MiscUtils;
import glass.GlassUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IOUtil {
    private static final String tag = "IOUtil";
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Each entry is named by the text after the last "/". Two inputs with the same name in
     * different folders therefore give duplicate entry names, putNextEntry throws, and the method
     * returns false.
     */
    @WorkerThread
    public static boolean zipFiles(String[] files, String zipFile) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        FileOutputStream dest = null;
        try{
            dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Copies in 2048-byte chunks, the same size as the buffer around each input stream.
            byte data[] = new byte[2048];

            for (int i = 0; i < files.length; i++) {
                Logger.info("Compress", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 2048);

                ZipEntry entry = new ZipEntry(
                        files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input is closed as soon as it is copied, so only the last one is still
                // referenced by origin when finally runs.
                origin.close();
            }

            // Closing out here finishes the archive before true is returned. Any exception skips
            // this and the method returns false, leaving whatever bytes were already written.
            out.close();
            return true;
        } catch(Exception e) {
        } finally {
            GlassUtils.closeQuietly(origin);
            GlassUtils.closeQuietly(out);
            GlassUtils.closeQuietly(dest);
        }

        return false;
    }

    public static File createFile(String dir, String filename) {
        if (dir == null || filename == null) {
            return null;
        }

        // Returns null for a null argument or when the directory cannot be ensured. Otherwise it
        // only builds the path and does not create the file itself.
        if (!GlassUtils.ensureDirectory(dir)) {
            Logger.warn(tag, "create parent directory failed, " + dir);
            return null;
        }

        String path = dir + "/" + filename;
        return new File(path);
    }

    public static String getFileMd5(String filePath) {
        File file = new File(filePath);

        String md5 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is mapped read-only from offset 0 to its length and fed to the digest
            // in one update. A missing file makes the stream constructor throw, and the method
            // returns null.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(byteBuffer);
            md5 = MiscUtils.bytesToHex(md5Digest.digest());
        } catch (Exception e) {
            Logger.warn(tag, "get file md5 failed");
        } finally {
            GlassUtils.closeQuietly(in);
        }

        return md5;
    }

    public static String getFileSha1(String filePath) {
        File file = new File(filePath);

        String sha1 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.update(byteBuffer);
            sha1 = MiscUtils.bytesToHex(sha1Digest.digest());
        } catch (Exception e) {
            Logger.warn(tag, "get file sha1 failed");
        } finally {
            GlassUtils.closeQuietly(in);
        }

        return sha1;
    }

    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        long result = 0;
        try {
            // File.length returns 0 for a missing file, so absent and empty files both give 0.
            result = file.length();
        } catch (Exception e) {
            Logger.warn(tag, "get file size failed");
        }
        return result;
    }

    public static String readFileToString(String fileName) {
        File file = new File(fileName);

        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        int charsRead;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // Reads 1024-char chunks using the platform default charset. On failure it returns
            // whatever was read so far, which is empty if opening failed.
            while ((charsRead = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, charsRead);
            }
        } catch (Exception e) {
            Logger.warn(tag, "read file failed, " + fileName + e.getMessage());
        } finally {
            GlassUtils.closeQuietly(reader);
        }

        return sb.toString();
    }

    /**
     * Deletes depth-first: children go first, with recursion into subfolders, and the folder
     * itself only when every child was removed. A missing path counts as success. For a plain file
     * listFiles returns null, so the loop is skipped and the file goes straight to
     * GlassUtils.deleteFile.
     */
    public static boolean deleteFile(String path) {
        if (!fileExists(path)) {
            return true;
        }

        File dirFile = new File(path);
        boolean anyFailed = false;
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean success;
                if (file.isDirectory()) {
                    success = deleteFile(file.getAbsolutePath());
                } else {
                    success = file.delete();
                }
                if (!success) {
                    Logger.warn(tag, "delete file failed: " + file.getPath());
                    anyFailed = true;
                }
            }
        }

        if (!anyFailed) {
            // 如果有删除失败的文件则不删除该目录
            return GlassUtils.deleteFile(new File(path));
        }
        return false;
    }

    public static void renameFile(String oldName, String newName) {
        boolean success = new File(oldName).renameTo(new File(newName));
        if (!success) {
            Logger.error(tag, "rename file failed, oldname: %s, newName: %s", oldName, newName);
        }
    }

    public static void writeLinesToFile(String dirName, String fileName, List<String> lines) throws IOException {
        BufferedOutputStream out = null;
        try {
            File file = createFile(dirName, fileName);
            if (file == null) {
                throw new Exception("create file failed");
            }
            // FileOutputStream truncates an existing file. Each line is written with the default
            // charset followed by one newline, so the file ends with a newline unless the list is
            // empty.
            out = new BufferedOutputStream(new FileOutputStream(file));
            for (int i = 0; i < lines.size(); i++) {
                out.write(lines.get(i).getBytes());
                out.write("\n".getBytes());
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, "writeLinesToFile failed!", e);
        } finally {
            GlassUtils.closeQuietly(out);
        }
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }
}
