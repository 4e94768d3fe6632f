/*
 * Robolectric tests of the full-size photo screen, run against three small files written into the
 * album folder before each test. Each test opens the screen on the middle file, b2.png, and shuts
 * it down afterwards. The helpers read the "n of m" guide text, click a bottom-bar button by its
 * tag and confirm the latest alert dialog. Both clicking helpers drain the main looper so that
 * posted work has finished before a test asserts on it.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The photo view (ShowPhotoFullActivity) opened on the middle one of three photos put into the
 * album folder.
 * The bottom buttons are found by their tags (2 previous, 3 next, 4 export, 5 delete, 8 share).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPhotoFullActivityTest {
    /**
     * Kept so the tests can point the intent at this file and later check that it is gone.
     */
    private File b2;
    private ActivityController<ShowPhotoFullActivity> controller;
    private ShowPhotoFullActivity view;

    @Before
    public void openOnTheMiddlePhoto() throws Exception {
        // Three files are written so that the screen opens on b2 as the second of three and has a
        // photo on each side.
        ShowPhotoActivityTest.write(new File(ETGlobal.userImagePath(), "a1.jpg"), "photo a1");
        b2 = ShowPhotoActivityTest.write(new File(ETGlobal.userImagePath(), "b2.png"), "photo b2");
        ShowPhotoActivityTest.write(new File(ETGlobal.userImagePath(), "c3.jpg"), "photo c3");
        Intent intent = new Intent().putExtra("url", b2.getAbsolutePath());
        // setup() drives the activity through create, start and resume, so the guide text is set
        // before any test reads it.
        controller = Robolectric.buildActivity(ShowPhotoFullActivity.class, intent).setup();
        view = controller.get();
    }

    @After
    public void close() {
        // Finishes the activity's lifecycle so that each test starts with a fresh screen.
        controller.pause().stop().destroy();
    }

    private String guide() {
        return ((TextView) view.findViewById(R.id.tx_guide)).getText().toString();
    }

    private void bottom(int tag) {
        view.findViewById(R.id.lay_bottom).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        // The export and delete buttons both ask first, so their effect only happens after this
        // positive click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnThePhotoAndGoesToThePreviousAndNext() {
        assertEquals("2 of 3", guide());
        bottom(3);
        assertEquals("3 of 3", guide());
        // A second "next" on the last photo stays at "3 of 3", so paging stops at the end and does
        // not wrap.
        bottom(3);
        assertEquals("3 of 3", guide());
        bottom(2);
        // Two steps back from the third photo reach the first one.
        bottom(2);
        assertEquals("1 of 3", guide());
    }

    @Test
    public void exportPutsThePhotoIntoTheSystemAlbum() {
        // Registers the fake provider under the MediaStore authority, so the export's insert lands
        // in its inserted list.
        ShowPhotoActivityTest.FakeMediaStore store =
                Robolectric.setupContentProvider(ShowPhotoActivityTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The exported bytes reach copy only if the screen writes to the image content URI with id
        // 1, so the byte check depends on the insert yielding that URI.
        shadowOf(view.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), copy);
        bottom(4);
        confirm();
        assertEquals("b2.png", store.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", store.inserted.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals("photo b2".getBytes(), copy.toByteArray());
        assertEquals(view.getString(R.string.show_photo_export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheShownPhoto() throws Exception {
        ShowPhotoActivityTest.forgetFileProviderFolders();
        bottom(8);
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("b2.png"));
    }

    @Test
    public void deleteRemovesTheShownPhoto() {
        bottom(5);
        confirm();
        assertFalse(b2.exists());
        // After the delete, two photos remain and the screen reports the second of them.
        assertEquals("2 of 2", guide());
        assertEquals(view.getString(R.string.show_photo_delete_success), ShadowToast.getTextOfLatestToast());
    }
}
