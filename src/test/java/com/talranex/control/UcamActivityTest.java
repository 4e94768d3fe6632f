/*
 * Robolectric tests of the camera screen, opened through the main menu while a StandInCamera runs
 * on the loopback address. Setup starts the camera first, opens the screen, then advances the main
 * looper two seconds of fake time so the screen's delayed start-up work runs. The tests check
 * which bottom-bar buttons (found by their small ids) show at start, and the toggling of both
 * menus and their auto-hide. They also cover the left parameter panel, the second tool row, zoom
 * and pan of the video area, the back button, and the folder button opening the album.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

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

import java.io.File;
import java.time.Duration;

import standin.camera.StandInCamera;

/**
 * The camera screen opened from MainMenu for the stand-in camera. To go into
 * src/test/java/com/talranex/control once UcamActivity, its presenters and their parts compile
 * (UcamPresenter's static System.loadLibrary("SmartPlayer") must not fail under Robolectric).
 * Buttons are found by their small ids in the bottom bar (UcamActivity.addBottomMenu).
 */
@RunWith(RobolectricTestRunner.class)
public class UcamActivityTest {
    /**
     * Started before the screen connects and stopped only after the screen is destroyed.
     */
    private StandInCamera camera;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;

    @Before
    public void openFromMainMenu() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        controller = CameraScreens.fromMainMenu();
        screen = controller.get();
        // Advancing fake time runs delayed start-up messages that a plain idle() would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void close() {
        // The null check keeps the camera's stop running even when opening the screen failed and
        // no controller was set.
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    private View button(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void opensWithTopAndBottomMenus() {
        assertEquals(View.VISIBLE, screen.findViewById(UcamActivity.TOP_BAR_ID).getVisibility());
        // These ids must be visible at start; the second loop below checks that 11, 12 and 27
        // begin hidden.
        for (int id : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 25, 33, 34}) {
            assertEquals("button " + id, View.VISIBLE, button(id).getVisibility());
        }
        for (int id : new int[]{11, 12, 27}) {
            assertEquals("button " + id, View.GONE, button(id).getVisibility());
        }
    }

    @Test
    public void menusHideAndShowByButton25AndAfterTheAutoHideTime() {
        // One click on button 25 hides both the bottom buttons and the top bar; a second click
        // shows them again.
        button(UcamActivity.SHOW_OR_HIDE_BUTTONS_BUTTON_ID).performClick();
        assertEquals(View.GONE, button(UcamActivity.SNAPSHOT_BUTTON_ID).getVisibility());
        assertEquals(View.GONE, screen.findViewById(UcamActivity.TOP_BAR_ID).getVisibility());
        button(UcamActivity.SHOW_OR_HIDE_BUTTONS_BUTTON_ID).performClick();
        assertEquals(View.VISIBLE, button(UcamActivity.SNAPSHOT_BUTTON_ID).getVisibility());

        // After 121 s of fake time with no click, the menus have hidden on their own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.GONE, button(UcamActivity.SNAPSHOT_BUTTON_ID).getVisibility());
    }

    @Test
    public void parameterPanelSlidesInAndOutByButton9() {
        View left = screen.findViewById(R.id.layout_left);
        // The panel starts pushed off the left edge by a negative start margin; opening it sets
        // the margin to 0.
        int hidden = ((FrameLayout.LayoutParams) left.getLayoutParams()).getMarginStart();
        assertTrue(hidden < 0);
        button(UcamActivity.PHOTO_PARAMETER_BUTTON_ID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((FrameLayout.LayoutParams) left.getLayoutParams()).getMarginStart());
        button(UcamActivity.PHOTO_PARAMETER_BUTTON_ID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the panel restores the exact margin it started with.
        assertEquals(hidden, ((FrameLayout.LayoutParams) left.getLayoutParams()).getMarginStart());
    }

    @Test
    public void secondRowTogglesByButton8() {
        View secondRow = screen.findViewById(R.id.b2_ll);
        assertEquals(View.GONE, secondRow.getVisibility());
        button(UcamActivity.SHOW_SECOND_TOOL_BUTTON_ID).performClick();
        assertEquals(View.VISIBLE, secondRow.getVisibility());
        button(UcamActivity.SHOW_SECOND_TOOL_BUTTON_ID).performClick();
        assertEquals(View.GONE, secondRow.getVisibility());
    }

    /** Needs the camera's video size from the presenter (updateVideoSize), which sizes the video area. */
    @Test
    public void zoomEnlargesTheVideoAndKeysPanIt() throws Exception {
        // Polls the private field through reflection until the presenter has reported the camera's
        // 3840 px width, giving it 5000 ms.
        Waits.until(() -> (float) CameraScreens.field(screen, UcamActivity.class, "mCurStreamWidth") == 3840f, 5000);
        Thread.sleep(2000); // the camera's answers to the screen's other size requests at its start, which size the area again
        shadowOf(Looper.getMainLooper()).idle();
        View video = ((FrameLayout) screen.findViewById(R.id.ucam_container)).getChildAt(0);
        int width = video.getLayoutParams().width;
        // onClick is called directly, and the width is then read without an idle; for example, a
        // 1000 px wide area becomes 1500 px.
        screen.onClick(button(UcamActivity.TWO_SCALE_BUTTON_ID));
        assertEquals((int) (width * 1.5f), video.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idle(); // lays the enlarged area out
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // A left key on the enlarged area moves the video sideways, so its translation is no
        // longer 0.
        assertNotEquals(0f, video.getTranslationX(), 0f);
        screen.onClick(button(UcamActivity.TWO_SCALE_BUTTON_ID));
        // Clicking the scale button a second time returns the area to its original width.
        assertEquals(width, video.getLayoutParams().width);
    }

    @Test
    public void backReturnsToMainMenu() {
        button(UcamActivity.BACK_BUTTON_ID).performClick();
        assertTrue(screen.isFinishing());
        // Back finishes the screen without starting another activity, so the main menu underneath
        // shows again.
        assertFalse(shadowOf(screen).getNextStartedActivity() != null);
    }

    @Test
    public void button7OpensTheAlbumWithTheAlbumFoldersFiles() throws Exception {
        // One file in the album folder, so the opened album's grid must end with exactly one item.
        ShowPhotoActivityTest.write(new File(ETGlobal.userImagePath(), "a1.jpg"), "photo a1");
        button(UcamActivity.FOLDER_BUTTON_ID).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowPhotoActivity.class.getName(), open.getComponent().getClassName());
        ShowPhotoActivity album = Robolectric.buildActivity(ShowPhotoActivity.class, open).setup().get();
        GridView grid = album.findViewById(R.id.gridView);
        // The grid's adapter is filled later rather than during setup, so the test waits for a
        // count of 1.
        com.talranex.Waits.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000);
    }
}
