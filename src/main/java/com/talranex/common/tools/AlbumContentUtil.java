package com.talranex.common.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The album's photos and movies in the system's media store. Export puts a photo into the system
 * gallery (a copy in DCIM/media when the photo lies in the app's own folders); rename and delete
 * change the file and keep its media-store record, if it has one, in step. Deleting a record that
 * belongs to another app needs the user's consent on Android 11 and later: deletePicture and
 * deleteMovie then return the record's Uri for MediaStore.createDeleteRequest, else null once the
 * file is gone.
 */
public class AlbumContentUtil {
    private static final AlbumContentUtil UTIL = new AlbumContentUtil();

    public static AlbumContentUtil getUtil() {
        return UTIL;
    }

    private static Context context() {
        return KoPaApplication.getAppContext();
    }

    /** Puts the photo into the system gallery; returns its new record, or null when it failed or (Android 10 and later, a file outside the app's folders) the media scan is to record it. */
    public Uri addNewPhotoRecord(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        ContentResolver resolver = context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, imageMimeType(file.getName()));
        if (isInAppFolders(file)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "media");
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                try (OutputStream out = resolver.openOutputStream(uri);
                     InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return uri;
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    return null;
                }
            }
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "media" + File.separator + file.getName());
            if (!ETGlobal.copyFile(path, copy.getAbsolutePath())) {
                return null;
            }
            file = copy;
        }
        Uri existing = find(context(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath());
        if (existing != null) {
            return existing;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // a new record takes no file path here (insert throws); the media scan records the file
            return null;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Renames the photo's file and its record; false when the file could not be renamed. */
    public boolean renamePhotoRecord(String oldPath, String newPath) {
        File to = new File(newPath);
        if (!new File(oldPath).renameTo(to)) {
            return false;
        }
        Uri uri = find(context(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, oldPath);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, newPath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, to.getName());
            try {
                context().getContentResolver().update(uri, values, null, null);
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    /** Deletes the photo and its record without asking; true when the file is gone. */
    public boolean deletePhotoRecord(String path) {
        deletePicture(path, context());
        return !new File(path).exists();
    }

    /** Deletes the photo: null when it is gone, or the record's Uri when the user has to agree first. */
    public static Uri deletePicture(String path, Context context) {
        return delete(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
    }

    /** Deletes the movie: null when it is gone, or the record's Uri when the user has to agree first. */
    public static Uri deleteMovie(String path, Context context) {
        return delete(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    private static Uri delete(Context context, Uri collection, String path) {
        Uri uri = find(context, collection, path);
        if (uri != null) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (SecurityException e) {
                // another app's record: from Android 11 on, the user has to agree to its deletion
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return uri;
                }
            }
        }
        new File(path).delete();
        return null;
    }

    /** The record of the file at path in the collection, or null when it has none. */
    private static Uri find(Context context, Uri collection, String path) {
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static boolean isInAppFolders(File file) {
        String path = file.getAbsolutePath();
        File external = context().getExternalFilesDir(null);
        return path.startsWith(context().getFilesDir().getParentFile().getAbsolutePath())
                || (external != null && path.startsWith(external.getParentFile().getAbsolutePath()));
    }

    private static String imageMimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".bmp")) {
            return "image/bmp";
        }
        return "image/jpeg";
    }
}
