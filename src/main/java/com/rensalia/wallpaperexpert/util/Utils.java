/*
 * Launches outside screens and apps from a Context (email, share sheet, store page, live wallpaper
 * picker, folder picker) and holds small helpers for byte-size text, splitting a string into two
 * XOR parts and reading display metrics. The email and store launchers catch
 * ActivityNotFoundException and show a toast; the other launchers let it reach the caller.
 * generateKeyXorParts and xorKey are inverses: the first yields two Base64 strings, the second
 * XORs their decoded bytes back together.
 */
package com.rensalia.wallpaperexpert.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.rensalia.wallpaperexpert.service.AnotherLWPService;

import java.security.SecureRandom;

import lib.folderpicker.FolderPicker;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    public static void launchEmailApp(Context context, String email) {
        // An empty address returns at once without launching anything.
        if (email.length() == 0) {
            return;
        }

        // The subject rides in the mailto query so the email app can prefill it.
        String mailUri = "mailto:" + email + "?subject=Feedback (PRO)";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mailUri));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to find email app", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareApp(Context context, String appName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Hey! Checkout this awesome wallpaper app "
                + "https://play.google.com/store/apps/details?id=com.rensalia.wallpaperexpert");
        // appName only sets the share title; the shared text itself is fixed.
        intent.putExtra(Intent.EXTRA_TITLE, appName);
        // The chooser asks the user for a target each time rather than using a stored default.
        context.startActivity(Intent.createChooser(intent, "Share this app:"));
    }

    public static void launchMarket(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to find market app", Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchActivity(Context context, Class<?> newActivity) {
        Intent intent = new Intent(context, newActivity);
        context.startActivity(intent);
    }

    public static void launchLWPService(Context context) {
        // Opens the system live wallpaper preview with AnotherLWPService preselected, so the user
        // only has to confirm.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, AnotherLWPService.class));
        context.startActivity(intent);
    }

    public static void launchFolderPicker(Activity act, String path, int requestCode) {
        String initialLocation;

        // A null path starts the picker in the public Pictures directory; the chosen folder comes
        // back in onActivityResult under requestCode.
        if (path == null) {
            initialLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        } else {
            initialLocation = path;
        }

        Intent intent = new Intent(act, FolderPicker.class);
        // These extra keys are read by the FolderPicker activity.
        intent.putExtra("title", "Select folder to use");
        intent.putExtra("location", initialLocation);
        intent.putExtra("pickFiles", false);

        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Same calculation as StorageHelper's version, e.g. 1500 with SI gives "1.5 kB", but without
     * an explicit Locale the decimal separator follows the device locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Splits a key into two Base64 parts whose XOR gives the original bytes back, so the key
     * is not stored in plain form.
     *
     * @param source String to create key from
     * @return Array of Strings with position 0 being first part and 1 being second part of key
     */
    public static String[] generateKeyXorParts(String source) {
        String[] parts = new String[2];

        byte[] part1 = new byte[source.length()];
        byte[] part2 = new byte[source.length()];

        byte[] sourceArray = source.getBytes();
        SecureRandom random = new SecureRandom();

        // part1 is a random pad and part2 is pad XOR source, so XORing the two gives each byte
        // back: source 0x41 with pad 0x0F stores 0x4E, and 0x0F ^ 0x4E = 0x41.
        for (int i = 0; i < source.length(); i++) {
            part1[i] = (byte) random.nextInt(256);
            part2[i] = (byte) (part1[i] ^ sourceArray[i]);
        }

        // Base64.DEFAULT can insert line breaks; Base64.decode in xorKey accepts them.
        parts[0] = Base64.encodeToString(part1, Base64.DEFAULT);
        parts[1] = Base64.encodeToString(part2, Base64.DEFAULT);

        return parts;
    }

    /**
     * Decodes both parts and XORs them byte by byte, returning raw bytes rather than a String.
     */
    public static byte[] xorKey(String[] parts) {
        byte[] part1 = Base64.decode(parts[0], Base64.DEFAULT);
        byte[] part2 = Base64.decode(parts[1], Base64.DEFAULT);
        byte[] result = new byte[part1.length];

        for (int i = 0; i < part2.length; i++) {
            result[i] = (byte) (part1[i] ^ part2[i]);
        }

        return result;
    }

    /**
     * Creates a {@link DisplayMetrics} for the current {@link android.view.Display Display}
     * @param activity activity whose display is measured
     * @return {@link DisplayMetrics DisplayMetrics} for current {@link android.view.Display Display}
     */
    public static DisplayMetrics getScreenMetric(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the passed object in place, so the new instance is returned already
        // populated.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
