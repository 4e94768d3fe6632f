/*
 * Checks the launcher screen end to end against a StandInCamera created with false as its second
 * argument. The test clears the camera list, checks that the package's launch intent names
 * MainMenu, waits for discovery to fill the list, and picks the first entry. It then checks that
 * the pick is stored in preferences and shown as a label, and that the open-camera and settings
 * buttons start their screens with the expected extras. The camera is stopped in finally, so it is
 * stopped even when an assertion fails.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void launcherListsTheFoundCameraAndStoresThePick() throws Exception {
        StandInCamera camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        System.setProperty("kopa.device.ip", "127.0.0.1");
        // CameraSearcher.INSTANCE lives across tests, so its list is emptied first and any entry
        // that appears later comes from this camera.
        CameraSearcher.INSTANCE.getCameraListLiveData().setValue(new ArrayList<>());
        try {
            KoPaApplication app = (KoPaApplication) RuntimeEnvironment.getApplication();
            // Resolved from the package manager, so this also checks which activity the manifest
            // makes the launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(MainMenu.class.getName(), launch.getComponent().getClassName());
            Activity menu = Robolectric.buildActivity(MainMenu.class, launch).setup().get();
            ListView list = menu.findViewById(R.id.main_camera_list);
            // Discovery fills the list asynchronously, so this polls up to 15000 before reading
            // the first item.
            Waits.until(() -> list.getCount() > 0, 15000);
            assertEquals("KoPa5_STANDIN", list.getItemAtPosition(0));

            shadowOf(list).performItemClick(0);
            // contains rather than equals: only the camera name is checked within the stored
            // value.
            assertTrue(app.sharePreference.getString("selected.camera", "").contains("KoPa5_STANDIN"));
            assertEquals("Selected camera: KoPa5_STANDIN",
                    ((TextView) menu.findViewById(R.id.main_selected_camera)).getText().toString());

            // the camera screen opens for the picked camera, with its type and address
            menu.findViewById(R.id.main_open_camera).performClick();
            // getNextStartedActivity takes the intent off the list, so the call after the settings
            // click sees the settings intent and not this one.
            Intent screen = shadowOf(menu).getNextStartedActivity();
            assertEquals("com.talranex.control.UcamActivity", screen.getComponent().getClassName());
            // The type extra has to equal the type of the camera selected by the list click above.
            assertEquals(CameraSearcher.INSTANCE.getSelectedCamera().getCameraType(), screen.getSerializableExtra("CAMERA_TYPE"));
            assertEquals("127.0.0.1", screen.getStringExtra("RTSPIP"));
            menu.findViewById(R.id.main_open_settings).performClick();
            assertEquals("com.talranex.control.MoreActivity", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        } finally {
            camera.stop();
        }
    }
}
