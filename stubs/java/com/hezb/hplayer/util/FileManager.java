/*
 * Stand-in for the hplayer library's FileManager (a library module no registry serves), with the
 * members the app calls: scaling a JPEG frame to a thumbnail, saving bitmaps, and a file size in
 * readable units. Written from its callers (ETVideoView, MoreActivity, ShowPhotoActivity).
 */
package com.hezb.hplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class FileManager {

    /** Decodes the JPEG and scales it so that its longer side is at most maxSide; null when it is no picture. */
    public static Bitmap scaleImage(byte[] data, int maxSide) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Saves the bitmap at the path, as PNG when it ends in .png, else as JPEG; returns the path, or null when it fails. */
    public static String saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return null;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves the bitmap as name.png in the folder; returns the file's path, or null when it fails. */
    public static String saveBitmap(File dir, Bitmap bitmap, String name) {
        return saveBitmap(new File(dir, name + ".png").getAbsolutePath(), bitmap);
    }

    /** The size with its unit: 512 -> "512 B", 1536 -> "1.50 KB", 5242880 -> "5.00 MB". */
    public static String sizeAddUnit(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
