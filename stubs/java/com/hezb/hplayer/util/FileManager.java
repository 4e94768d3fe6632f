/*
 * Stand-in for the hplayer library's file helpers (not served by any registry). Only sizeAddUnit
 * here (the album's item texts); the other members (scaleImage, saveBitmap) come with the players'
 * part of this file.
 */
package com.hezb.hplayer.util;

import java.util.Locale;

public class FileManager {
    /** A byte count with its unit: "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
    public static String sizeAddUnit(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
