/*
 * Checks AlbumContentUtil.renamePhotoRecord against a ContentProvider registered under the
 * media-store authority. The provider returns one row for the old path and records what update
 * receives. The test writes a one-byte file in the user image folder, points the provider at that
 * path, renames the file, and checks both files and the values passed to update.
 */
package com.talranex.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.talranex.app.ETGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The album's rename rule: the file changes, and so does its media-store record (the album's tests check the file alone). */
@RunWith(RobolectricTestRunner.class)
public class AlbumContentUtilTest {
    private static File photo(String name) throws IOException {
        File file = new File(ETGlobal.userImagePath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void renameMovesTheFileAndItsRecord() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the media-store calls made by the code
        // under test to this provider.
        MediaStoreWithOneRecord store = Robolectric.setupContentProvider(MediaStoreWithOneRecord.class, MediaStore.AUTHORITY);
        File old = photo("old.jpg");
        // The path is set after the provider is created and before the rename queries it.
        store.path = old.getAbsolutePath();
        File renamed = new File(ETGlobal.userImagePath(), "new.jpg");
        assertTrue(AlbumContentUtil.getUtil().renamePhotoRecord(old.getAbsolutePath(), renamed.getAbsolutePath()));
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        // The update must carry both the new full path and the new display name.
        assertEquals(renamed.getAbsolutePath(), store.updated.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("new.jpg", store.updated.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    /** A media store that has one record (id 7) for path. */
    public static class MediaStoreWithOneRecord extends ContentProvider {
        /**
         * The only path for which query returns a row.
         */
        String path;
        /**
         * The last values passed to update; null until update is called.
         */
        ContentValues updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            // Matching uses only the first selection argument, ignoring the uri and the selection
            // text. Any other path gets an empty cursor.
            if (args != null && args[0].equals(path)) {
                cursor.addRow(new Object[]{7L});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row affected, whatever the arguments.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = values;
            return 1;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert and getType return null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
