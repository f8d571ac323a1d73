/*
 * Measures and empties the app's internal and external cache directories, and deletes two named
 * folders beside the files directory. Sizing and deleting both walk the tree recursively. A null
 * or missing directory counts as zero bytes or nothing to delete.
 */
package cc.raldebex.raldebex.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class CacheUtil {

    public static String getTotalCacheSize(Context context) {
        long size = getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir());
        // Units step by 1024: 1536 bytes shows as 1.5KB and 1048576 bytes as 1.0MB, while 512
        // bytes still shows in KB, as 0.5KB.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }

    public static void clearAllCache(Context context) {
        // Only the children are removed, so the cache directories themselves remain.
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    /** Deletes the X5 (TBS) core's and the WebView's data directories, when present. */
    public static void clearTbs(Context context) {
        File dataDir = context.getFilesDir().getParentFile();
        delete(new File(dataDir, "app_tbs"));
        delete(new File(dataDir, "app_webview"));
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null on an I/O error or for an unreadable directory, and that counts as
        // empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete fails on a non-empty directory; for a plain file
        // listFiles is null, so only the file itself is deleted.
        deleteChildren(file);
        file.delete();
    }
}
