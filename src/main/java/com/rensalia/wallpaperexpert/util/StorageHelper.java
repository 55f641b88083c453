/*
 * Finds and prepares storage locations for saved and cached wallpapers, and cleans the cache.
 * Pictures folders are reached either by file paths on external storage or, on KitKat and later,
 * through a persisted document tree URI. A "sharing" folder under the external cache holds
 * temporary JPEGs written by saveBitmapCache and looked up by getCacheImage. Cache clearing
 * measures the internal cache and that folder, deletes their contents and reports the freed size
 * in a toast.
 */
package com.rensalia.wallpaperexpert.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.rensalia.wallpaperexpert.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class StorageHelper {

    private static final String TAG = StorageHelper.class.getSimpleName();

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Mounted read-only still counts as readable here, while isExternalStorageWritable accepts
        // only MEDIA_MOUNTED.
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns one entry per external volume in the order ContextCompat.getExternalFilesDirs gives,
     * with the primary volume first; an entry stays null where that volume's directory is
     * unavailable.
     */
    private static File[] getExternalStorageLocation(Context context) {

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES);
        File[] storageRoots = new File[externalFilesDirs.length];

        // Removing this segment from the app's Pictures files dir leaves the volume path plus
        // Pictures, e.g. /storage/emulated/0/Android/data/<package>/files/Pictures becomes
        // /storage/emulated/0/Pictures.
        String prefix = "/Android/data/" + context.getPackageName() + "/files";

        for (int index = 0; index < externalFilesDirs.length; index++) {
            if (externalFilesDirs[index] != null) {
                String toSdRoot = externalFilesDirs[index].getAbsolutePath().replace(prefix, "");

                storageRoots[index] = new File(toSdRoot);
            }
        }

        return storageRoots;
    }

    /**
     * True when any URI permission has been persisted for this app; below KitKat that API does not
     * exist, so the answer is false.
     */
    private static boolean grantedStorageUri(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ContentResolver resolver = context.getContentResolver();
            int perms = resolver.getPersistedUriPermissions().size();
            return perms > 0;
        }

        return false;
    }

    /**
     * Return the Pictures/AppName directory inside the first persisted tree URI, creating missing directories.
     * @param context context used to resolve the persisted URI permissions
     * @return DocumentFile of the app directory or null if no tree URI has been granted
     */
    public static DocumentFile getAppSdDirectory(Context context) {
        if (grantedStorageUri(context)) {
            ContentResolver resolver = context.getContentResolver();
            // Only the first persisted permission is used; with several grants the result depends
            // on the order the resolver returns them.
            Uri uri = resolver.getPersistedUriPermissions().get(0).getUri();
            return getAppSdDirectory(context, uri);
        }

        return null;
    }

    /**
     * Finds or creates Pictures, then the app directory inside it; if either find-or-create step
     * fails, null comes back.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static DocumentFile getAppSdDirectory(Context context, Uri uri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, uri);
        DocumentFile internalDir = file.findFile("Pictures");
        if (internalDir == null)
            internalDir = file.createDirectory("Pictures");

        DocumentFile appDir = null;
        if (internalDir != null) {
            appDir = internalDir.findFile(context.getString(R.string.directory_name));
            if (appDir == null) {
                appDir = internalDir.createDirectory(context.getString(R.string.directory_name));
            }
        }

        return appDir;
    }

    /**
     * Broadcasts a media-scanner request so the media store indexes the file and galleries can
     * show it.
     */
    public static void scanFile(Context context, File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    public static File getAlbum(Context context, String albumName) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, albumName);
        // The File is returned whether or not mkdirs succeeded; mkdirs also returns false when the
        // folder already exists.
        file.mkdirs();
        return file;
    }

    /**
     * Return {@link File} representing the AppName directory at the root of the first external storage location.
     *
     * @param context application context
     * @return {@link File} that points to the AppName directory
     */
    public static File getAlbumReadOnly(Context context) {
        String directory = context.getString(R.string.directory_name);
        // As traced in getExternalStorageLocation, this path still ends in Pictures, so the result
        // is <volume>/Pictures/<directory_name>; nothing is created here.
        File rootDir = getExternalStorageLocation(context)[0];

        return new File(rootDir, directory);
    }

    /**
     * True when the internal cache and the sharing folder together hold at least one byte of
     * files; empty subfolders alone count as zero.
     */
    public static boolean canClearCache(Context context) {
        File cacheDir = context.getCacheDir();
        File temporaryDir = getTemporaryDir(context);

        long cacheSize = getDirSize(cacheDir) + getDirSize(temporaryDir);
        return cacheSize > 0;
    }

    public static void clearCache(Context context) {
        File cacheDir = context.getCacheDir();
        File temporaryDir = getTemporaryDir(context);

        // Measured before deleting so the toast reports the amount freed, e.g. 1,500,000 bytes
        // shows as "1.5 MB".
        long cacheSize = getDirSize(cacheDir) + getDirSize(temporaryDir);

        cleanDir(cacheDir);
        cleanDir(temporaryDir);

        String message = context.getString(R.string.message_cache_clear, humanReadableByteCount(cacheSize, true));
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes everything inside dir but keeps dir itself.
     */
    private static void cleanDir(File dir) {
        File[] dirs = dir.listFiles();
        if (dirs != null) {
            for (File file : dirs) {
                deleteDir(file);
            }
        }
    }

    /**
     * Sums file lengths recursively; a null listFiles() result, as for a missing or unreadable
     * directory, counts as 0.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file != null && file.isFile()) {
                size += file.length();
            } else {
                size += getDirSize(file);
            }
        }
        return size;
    }

    /**
     * Picks the largest unit not above the value through a logarithm in that base: 1500 bytes with
     * SI gives exp 1, prefix k and "1.5 kB", while 2048 in binary gives "2.0 KiB". Locale.ENGLISH
     * keeps a dot as the decimal separator.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Depth-first, because File.delete() fails on a non-empty directory: children go first, and
     * the first failed deletion stops the walk and returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String value : children) {
                boolean success = deleteDir(new File(dir, value));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void saveBitmapCache(Context context, Bitmap bitmapImage, String fileName) {
        File directory = getTemporaryDir(context);
        File target = new File(directory, fileName);

        // Removes an earlier file with the same name so the new image replaces it.
        if (target.exists()) {
            target.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(target)) {
            // JPEG at quality 100; this format keeps no alpha channel.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file so no truncated image is left under that name.
            target.delete();
        }
    }

    /**
     * Only builds the path; the file is absent if saveBitmapCache was never called for this name
     * or failed.
     */
    public static File getCacheImage(Context context, String fileName) {
        File temporaryDir = getTemporaryDir(context);
        return new File(temporaryDir, fileName);
    }

    /**
     * Each cache helper goes through here, so the sharing folder is created on first use.
     */
    private static File getTemporaryDir(Context context) {
        File temporaryDir = context.getExternalCacheDir();
        File sharingDir = new File(temporaryDir, "sharing");
        if (!sharingDir.exists()) sharingDir.mkdirs();
        return sharingDir;
    }
}
