/*
 * Checks the album screen over real files written into the user image and video folders before
 * each test. openWithFilesInTheAlbum writes two photos, a text file and two videos, registers the
 * provider the screen needs, opens the screen, and waits for its two photo cells. Helpers click
 * bottom buttons by tag, confirm the latest alert, switch to the videos tab and enter select mode,
 * running the main looper where clicks post work. FakeMediaStore takes the place of the media
 * store in the delete and export tests: it records inserts and marks chosen paths as another app's
 * records, whose deletion needs consent. The tests cover listing, selection, delete, rename,
 * export, share, search and opening items.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The album (ShowPhotoActivity) over files put into the album folders.
 * The bottom buttons are found by their tags (4 export, 5 delete, 7 share, 8 search).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPhotoActivityTest {
    /**
     * The written files are kept, so tests can check afterwards whether they still exist or were
     * renamed.
     */
    private File a1;
    private File b2;
    private File v1;
    private File w2;
    private ActivityController<ShowPhotoActivity> controller;
    private ShowPhotoActivity album;

    @Before
    public void openWithFilesInTheAlbum() throws Exception {
        // "photo a1" is 8 bytes long, which is why the cell info reads "a1.jpg\n8 B".
        a1 = write(new File(ETGlobal.userImagePath(), "a1.jpg"), "photo a1");
        b2 = write(new File(ETGlobal.userImagePath(), "b2.png"), "photo b2");
        // Not a photo; the grid waits for a count of 2, so this file has to be left out of it.
        write(new File(ETGlobal.userImagePath(), "notes.txt"), "not a photo");
        v1 = write(new File(ETGlobal.userVideoPath(), "v1.mp4"), "video v1");
        w2 = write(new File(ETGlobal.userVideoPath(), "w2.mp4"), "video w2");
        // the system creates the manifest's providers at the app's start; Robolectric does not
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "com.rendaren.kopa_wifi_lab.com.squareup.picasso");
        controller = Robolectric.buildActivity(ShowPhotoActivity.class).setup();
        album = controller.get();
        // Two cells, a1.jpg and b2.png, are expected before any test starts.
        Waits.until(() -> grid().getAdapter() != null && grid().getAdapter().getCount() == 2, 5000);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    static File write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any earlier content of the file is replaced; getBytes uses the platform charset,
            // which for these ASCII strings gives one byte per character.
            out.write(content.getBytes());
        }
        return file;
    }

    private GridView grid() {
        return album.findViewById(R.id.gridView);
    }

    private View cell(int position) {
        // A null convertView makes the adapter build a new view on each call, so every cell read
        // shows the adapter's current state.
        return grid().getAdapter().getView(position, null, grid());
    }

    private String info(int position) {
        return ((TextView) cell(position).findViewById(R.id.info)).getText().toString();
    }

    private void bottom(int tag) {
        album.findViewById(R.id.lay_bottom).findViewWithTag(tag).performClick();
        // Runs the work the click posted on the main looper before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void videosTab() throws InterruptedException {
        ((TabLayout) album.findViewById(R.id.layout_tab)).getTabAt(1).select();
        Waits.until(() -> grid().getAdapter().getCount() == 2, 5000);
    }

    private void selectMode() {
        album.findViewById(R.id.right).performClick();
    }

    /**
     * FileProvider keeps the folders it resolved per authority in a static cache; each Robolectric
     * test has other folders, so the cache of an earlier test is dropped before sharing.
     */
    static void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a static field, so the field is read with a null target, and clearing its map
        // makes FileProvider resolve its folders again.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The ConfirmDialog's input and OK button (it builds its views in code, without ids). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches the first view of the type; a non-null text casts the view to
        // TextView, so the type used with text has to be a TextView subclass.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsThePhotosAndTheVideosOfTheAlbumFolders() throws Exception {
        assertTrue(info(0), info(0).startsWith("a1.jpg\n8 B"));
        assertTrue(info(1).startsWith("b2.png"));
        videosTab();
        // "video v1" is also 8 bytes, which gives "8 B".
        assertEquals("v1.mp4\n8 B", info(0));
    }

    @Test
    public void selectThenSelectAllMarksTheItems() {
        selectMode();
        assertEquals(View.VISIBLE, album.findViewById(R.id.select_all).getVisibility());
        // Only cell 1 is clicked, so only its mark may be selected until select_all is clicked.
        cell(1).performClick();
        assertFalse(cell(0).findViewById(R.id.select).isSelected());
        assertTrue(cell(1).findViewById(R.id.select).isSelected());
        album.findViewById(R.id.select_all).performClick();
        assertTrue(cell(0).findViewById(R.id.select).isSelected());
        assertTrue(cell(1).findViewById(R.id.select).isSelected());
    }

    @Test
    public void deleteRemovesTheSelectedFiles() throws Exception {
        selectMode();
        cell(0).performClick();
        bottom(5);
        confirm();
        assertFalse(a1.exists());
        assertEquals(1, grid().getAdapter().getCount());
        // The grid drops to one cell, and the latest toast has to be the delete-success text.
        assertEquals(album.getString(R.string.show_photo_delete_success), ShadowToast.getTextOfLatestToast());

        videosTab();
        selectMode();
        cell(0).performClick();
        bottom(5);
        confirm();
        assertFalse(v1.exists());
        assertEquals(1, grid().getAdapter().getCount());
    }

    /** A photo whose media-store record is another app's: the system asks the user first (request 100). */
    @Test
    public void deleteOfAnotherAppsRecordAsksTheUserFirst() throws Exception {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // b2 is cell 1, so the delete below hits the path whose record belongs to another app.
        store.othersPath = b2.getAbsolutePath();
        selectMode();
        cell(1).performClick();
        bottom(5);
        confirm();
        assertEquals(100, shadowOf(album).getLastIntentSenderRequest().requestCode);
        // Until the consent result arrives, b2 stays listed.
        assertEquals(2, grid().getAdapter().getCount());
        // RESULT_OK for request 100 removes b2, which leaves a1.jpg as the only cell.
        album.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(1, grid().getAdapter().getCount());
        assertTrue(info(0).startsWith("a1.jpg"));
    }

    /** Videos likewise (request 101); a refused consent leaves that video in the list and ends the selection. */
    @Test
    public void deleteOfAnotherAppsVideosAsksTheUserForEach() throws Exception {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Both videos are another app's, so each delete asks for its own consent.
        store.othersPath = v1.getAbsolutePath() + "|" + w2.getAbsolutePath();
        videosTab();
        selectMode();
        cell(0).performClick();
        bottom(5);
        confirm();
        assertEquals(101, shadowOf(album).getLastIntentSenderRequest().requestCode);
        album.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertEquals(2, grid().getAdapter().getCount());

        // Cell 1 is w2; after OK for it, v1.mp4 is the cell that remains.
        cell(1).performClick();
        bottom(5);
        confirm();
        album.onActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(1, grid().getAdapter().getCount());
        assertTrue(info(0).startsWith("v1.mp4"));
    }

    @Test
    public void renameRenamesTheFileAndRefusesAnEmptyName() throws Exception {
        cell(0).findViewById(R.id.info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        Button ok = find(dialog.getWindow().getDecorView(), Button.class, album.getString(R.string.ok));
        // OK with the input still empty shows the name_empty toast and leaves a1.jpg in place.
        ok.performClick();
        assertEquals(album.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(a1.exists());

        input.setText("renamed");
        ok.performClick();
        assertFalse(a1.exists());
        // The extension is kept, so "renamed" becomes renamed.jpg.
        assertTrue(new File(ETGlobal.userImagePath(), "renamed.jpg").exists());
        assertTrue(info(0).startsWith("renamed.jpg"));

        videosTab();
        cell(0).findViewById(R.id.info).performClick();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("clip");
        find(dialog.getWindow().getDecorView(), Button.class, album.getString(R.string.ok)).performClick();
        // For videos too, "clip" keeps the .mp4 extension.
        assertTrue(new File(ETGlobal.userVideoPath(), "clip.mp4").exists());
        assertFalse(v1.exists());
    }

    @Test
    public void exportPutsPhotosIntoTheSystemAlbumAndCopiesVideosToDcim() throws Exception {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(album.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), copy);
        selectMode();
        cell(0).performClick();
        bottom(4);
        confirm();
        assertEquals("a1.jpg", store.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The bytes written must be the photo's own "photo a1".
        assertArrayEquals("photo a1".getBytes(), copy.toByteArray());
        assertEquals(album.getString(R.string.show_photo_export_success), ShadowToast.getTextOfLatestToast());

        videosTab();
        selectMode();
        cell(0).performClick();
        bottom(4);
        confirm();
        File media = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "media");
        // Video export copies the file into DCIM/media, which is polled until it holds exactly one
        // .mp4 file.
        Waits.until(() -> media.list() != null && media.list().length == 1, 5000);
        assertTrue(media.list()[0].endsWith(".mp4"));
    }

    @Test
    public void shareSendsTheSelectedFiles() throws Exception {
        // The cache is cleared before sharing, so FileProvider resolves this test's folders and
        // not those of an earlier test.
        forgetFileProviderFolders();
        selectMode();
        album.findViewById(R.id.select_all).performClick();
        bottom(7);
        Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        videosTab();
        selectMode();
        cell(0).performClick();
        bottom(7);
        send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("v1.mp4"));
    }

    @Test
    public void searchShowsTheMatchingNamesOnly() {
        bottom(8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("B2");
        confirm();
        assertEquals(1, grid().getAdapter().getCount());
        assertTrue(info(0).startsWith("b2.png"));
        assertEquals(album.getString(R.string.str_searching_for) + "B2",
                ((TextView) album.findViewById(R.id.tx_title)).getText().toString());
        // Clearing the search brings both photos back.
        album.findViewById(R.id.btn_clear).performClick();
        assertEquals(2, grid().getAdapter().getCount());
    }

    @Test
    public void tappingAPhotoOpensThePhotoViewAndAVideoThePlayer() throws Exception {
        cell(1).performClick();
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(ShowPhotoFullActivity.class.getName(), open.getComponent().getClassName());
        // A photo opens ShowPhotoFullActivity with its absolute path in the url extra; a video
        // opens the player with playUrl and name.
        assertEquals(b2.getAbsolutePath(), open.getStringExtra("url"));

        videosTab();
        cell(0).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals("com.hezb.hplayer.ui.activity.PlayerActivity", play.getComponent().getClassName());
        assertEquals(v1.getAbsolutePath(), play.getStringExtra("playUrl"));
        assertEquals("v1.mp4", play.getStringExtra("name"));
    }

    /**
     * The system's media store, for the tests: records what is inserted, knows one path as another
     * app's record (deleting it needs the user's consent) and answers the consent request.
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Every ContentValues passed to insert, in the order of the calls.
         */
        final ArrayList<ContentValues> inserted = new ArrayList<>();
        /** The paths (joined by '|') whose records are another app's. */
        String othersPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            // A row is returned only when the first selection argument is one of the listed paths;
            // '|' is escaped because split takes a regex. Any other query gets a cursor with no
            // rows.
            if (args != null && othersPath != null && java.util.Arrays.asList(othersPath.split("\\|")).contains(args[0])) {
                // Seven is just a row id; any row found means the record belongs to another app.
                cursor.addRow(new Object[]{7L});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The first insert gets id 1, the second id 2, and so on.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Every delete fails with SecurityException, so removal can only go through the
            // consent request.
            throw new SecurityException("another app's record");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // MediaStore.createDeleteRequest reads the PendingIntent under "result"
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("consent"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }
}
