/*
 * Checks the settings screen against a StandInCamera found through real discovery.
 * selectStandInCamera starts the device with an optional type byte, clears the shared
 * CameraSearcher state, searches, and selects the first camera found, before a test opens the
 * screen. The screen is opened directly, from the home screen's Settings button, or through
 * restart, which destroys it and reloads the saved settings first. Each test then acts on a row
 * and waits until the change shows on the device, in preferences or on screen. Toggle state is
 * read from drawn pixels by shownOn, and dialog entries are found by their text through find and
 * pick.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.model.HttpProtocol;
import com.talranex.tooglebutton.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.camera.CameraCgi;
import standin.camera.StandInCamera;

/** The settings screen (MoreActivity) from the app's start, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    /**
     * Stays null in tests that never select a camera; stopDevice checks for that.
     */
    private StandInCamera device;
    /**
     * The latest MoreActivity opened; every open replaces it, so restart destroys the old one
     * before opening a new one, and stopDevice destroys only the last.
     */
    private ActivityController<MoreActivity> controller;

    /** Starts the stand-in camera, lets discovery find it and selects it, as the home screen does. */
    private void selectStandInCamera(boolean httpType, int typeByte) throws Exception {
        device = new StandInCamera("127.0.0.1", httpType);
        // Zero keeps the device's own type; any other value has to be set before start so that
        // discovery reports it.
        if (typeByte != 0) {
            device.setTypeByte(typeByte);
        }
        device.start();
        // The searcher is a shared singleton, so its list and selection are cleared, and isEmpty
        // then reflects only this search.
        CameraSearcher.INSTANCE.getCameraListLiveData().setValue(new ArrayList<>());
        CameraSearcher.INSTANCE.setSelectedCamera(null);
        CameraSearcher.INSTANCE.search(10000);
        Waits.until(() -> !CameraSearcher.INSTANCE.isEmpty(), 15000);
        // The first entry is taken because this device is the only one started by the test.
        CameraSearcher.INSTANCE.setSelectedCamera(CameraSearcher.INSTANCE.getCameraListLiveData().getValue().get(0));
    }

    private MoreActivity open() {
        // A null intent lets Robolectric build a default one for MoreActivity.
        return open(null);
    }

    private MoreActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MoreActivity.class, intent).setup();
        return controller.get();
    }

    /** The app's start: the home screen's Settings button. */
    private MoreActivity openFromTheHomeScreen() {
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        menu.get().findViewById(R.id.main_open_settings).performClick();
        Intent settings = shadowOf(menu.get()).getNextStartedActivity();
        // The home screen is destroyed once its intent is taken, so only the settings screen is
        // left open.
        menu.pause().stop().destroy();
        return open(settings);
    }

    /** The app restarted: the next screen starts from what KoPaApplication loads at start. */
    private MoreActivity restart() {
        controller.pause().stop().destroy();
        // Settings saved by the previous screen are read back into ETGlobal before the new screen
        // reads them.
        ETGlobal.loadSettings(RuntimeEnvironment.getApplication());
        return open();
    }

    private static void settle() {
        // Moves the paused main looper 900 ms ahead, so that posted work, such as saving the
        // entered values, runs.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the switch shows on: its track is drawn green above the knob. */
    private static boolean shownOn(ToggleButton toggle) {
        // The toggle has to be laid out: createBitmap throws for a zero width or height.
        Bitmap picture = Bitmap.createBitmap(toggle.getWidth(), toggle.getHeight(), Bitmap.Config.ARGB_8888);
        toggle.draw(new Canvas(picture));
        // A pixel near the top edge at the middle of the width is taken as the track colour.
        int track = picture.getPixel(toggle.getWidth() / 2, 1);
        // On means clearly greener than red: (0, 200, 0) gives 200 > 0 + 50, while grey (150, 150,
        // 150) gives 150 > 200, which is false.
        return Color.green(track) > Color.red(track) + 50;
    }

    /** Clicks the dialog's radio button with that text. */
    private static void pick(Dialog dialog, String text) {
        // The search starts at the decor view, so entries anywhere in the dialog's window are
        // found.
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no entry " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the text as characters, whatever CharSequence type the view
        // holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order; the first match is returned, so of two entries with the
            // same text only the earlier one is found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @After
    public void stopDevice() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void toggleAndDebugFieldsKeepTheirValuesAfterARestartAndTheCameraScreenFollows() throws Exception {
        // Both flags start off, so the assertion below checks a known state before the clicks.
        ETGlobal.isHWDecode = false;
        ETGlobal.isDebugModeOn = false;
        MoreActivity more = openFromTheHomeScreen();
        ToggleButton decode = more.findViewById(R.id.isHardwareDecode);
        assertFalse(shownOn(decode));
        decode.performClick();
        ((ToggleButton) more.findViewById(R.id.isDebugMode)).performClick();
        ((EditText) more.findViewById(R.id.debug_server_ip)).setText("127.0.0.1");
        ((EditText) more.findViewById(R.id.debug_mode_full_url)).setText("rtsp://127.0.0.1:8554/av0_1");
        // Lets the clicks and text changes be stored before the screen is destroyed.
        settle();

        // The in-memory values are cleared, so the checks after restart pass only if the values
        // were saved and loaded again.
        ETGlobal.isHWDecode = false;
        ETGlobal.isDebugModeOn = false;
        ETGlobal.debugServerIP = "";
        more = restart();
        assertTrue(shownOn(more.findViewById(R.id.isHardwareDecode)));
        assertTrue(shownOn(more.findViewById(R.id.isDebugMode)));
        assertEquals("127.0.0.1", ((EditText) more.findViewById(R.id.debug_server_ip)).getText().toString());
        // A bare Camera, so the RTSP_FULL_URL and SERVER_IP extras can only come from the debug
        // settings entered above.
        CameraSearcher.Camera camera = new CameraSearcher.Camera();
        Intent screen = MainMenu.cameraScreenIntent(more, camera);
        assertEquals("rtsp://127.0.0.1:8554/av0_1", screen.getStringExtra("RTSP_FULL_URL"));
        assertEquals("127.0.0.1", screen.getStringExtra("SERVER_IP"));
    }

    @Test
    public void selectCameraListsTheFoundCameraAndStoresThePick() throws Exception {
        selectStandInCamera(false, 0);
        // The selection made by selectStandInCamera is cleared, so only the dialog's pick can set
        // it.
        CameraSearcher.INSTANCE.setSelectedCamera(null);
        MoreActivity more = open();
        more.findViewById(R.id.more_select_camera).performClick();
        Dialog dialog = latestDialog();
        android.widget.ListView list = dialog.findViewById(R.id.list);
        // The dialog's list is filled asynchronously, so its first entry is clicked only once the
        // list has one.
        Waits.until(() -> list.getCount() > 0, 5000);
        shadowOf(list).performItemClick(0);
        assertEquals("KoPa5_STANDIN", CameraSearcher.INSTANCE.getSelectedCamera().getCameraName());
        assertEquals("KoPa5_STANDIN", ((TextView) more.findViewById(R.id.current_camera_textview)).getText().toString());
        assertTrue(KoPaApplication.getAppContext().sharePreference.getString("selected.camera", "").contains("KoPa5_STANDIN"));
    }

    /**
     * HttpCamera talks to ETGlobal.getIP(), which only the camera screen's UcamHttpPresenter sets;
     * opened from the home screen, the settings need getIP() to fall back to the selected camera's
     * address (as ETGlobal.getHttpUrl does).
     */
    @Test
    public void workModeIsSentToTheHttpCamera() throws Exception {
        selectStandInCamera(true, 0);
        MoreActivity more = open();
        CameraCgi cgi = CameraCgi.of(device);
        TextView label = more.findViewById(R.id.current_work_mode_textview);
        // The label fills once the current mode has been read, and only after that is the row
        // clicked.
        Waits.until(() -> label.getText().length() > 0, 15000);
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_work_mode).getVisibility());
        more.findViewById(R.id.more_work_mode).performClick();
        pick(latestDialog(), more.getString(R.string.stereo_microscope_c_mount));
        // Choosing that entry has to make the device's WorkMode value "3".
        Waits.until(() -> "3".equals(cgi.httpValue("WorkMode")), 15000);
    }

    @Test
    public void hdmiAndMainStreamResolutionGoToTheCamera() throws Exception {
        selectStandInCamera(false, 0x52); // IPC_IMX412_12mp_std: HDMI and frame-rate settings
        MoreActivity more = open();
        CameraCgi cgi = CameraCgi.of(device);
        View hdmiRow = more.findViewById(R.id.more_hdmi_resolution);
        // Visible alone is not enough: a click before the listener is attached would do nothing.
        Waits.until(() -> hdmiRow.getVisibility() == View.VISIBLE && hdmiRow.hasOnClickListeners(), 15000);
        hdmiRow.performClick();
        pick(latestDialog(), HttpProtocol.HDMI_RESOLUTION_LIST.get(2));
        // The entry picked is index 2 of HDMI_RESOLUTION_LIST, and the device has to report the
        // same index.
        Waits.until(() -> cgi.hdmiResolution() == 2, 15000);
        TextView hdmiText = more.findViewById(R.id.hdmi_resolution_textview);
        Waits.until(() -> HttpProtocol.HDMI_RESOLUTION_LIST.get(2).contentEquals(hdmiText.getText()), 15000);
        assertEquals(View.GONE, more.findViewById(R.id.more_work_mode).getVisibility()); // the HTTP type's row

        View resolutionRow = more.findViewById(R.id.more_resolution_setting);
        Waits.until(() -> resolutionRow.getVisibility() == View.VISIBLE, 15000);
        // Whichever of p30 and p60 is not checked is chosen, so the click always changes the
        // setting.
        RadioButton other = more.findViewById(((RadioButton) more.findViewById(R.id.p60)).isChecked() ? R.id.p30 : R.id.p60);
        other.setPressed(true);
        other.performClick();
        // p60 expects 1920*1080 and p30 expects 3840*2160.
        String wanted = other.getId() == R.id.p60 ? "1920*1080" : "3840*2160";
        // The device's text is normalised before the prefix check: "3840x2160" becomes
        // "3840X2160", then "3840*2160".
        Waits.until(() -> cgi.currentResolution().toUpperCase().replace('X', '*').startsWith(wanted), 15000);
        // The stored 60 Hz flag must be true exactly when p60 was the button clicked.
        assertEquals(other.getId() == R.id.p60, RuntimeEnvironment.getApplication()
                .getSharedPreferences("UCamInfo", Context.MODE_PRIVATE).getBoolean("com.talranex.1080p.60hz", false));
    }

    @Test
    public void defogAndStrongLightAreReadModifyWrittenOnTheCamera() throws Exception {
        selectStandInCamera(false, 0);
        // Defog is set on the device before the screen opens, so the screen has to read it and
        // show the switch on.
        device.videoSettings().setDefogStrength(1);
        MoreActivity more = open();
        ToggleButton defog = more.findViewById(R.id.isClairvoyanceFog);
        Waits.until(() -> shownOn(defog), 10000);
        ((ToggleButton) more.findViewById(R.id.isStrongLightSuppression)).performClick();
        Waits.until(() -> device.videoSettings().hlcStrength() == 1, 10000);
        // Turning strong-light suppression on must keep the defog strength read earlier, so the
        // setting is written back with both values.
        assertEquals(1, device.videoSettings().defogStrength());
    }

    @Test
    public void exportQRCodeSavesSharesAndCopiesToTheAlbum() throws Exception {
        selectStandInCamera(false, 0);
        KoPaApplication app = KoPaApplication.getAppContext();
        // Location and Wi-Fi permissions are granted and GPS is enabled before the export is
        // clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MoreActivity more = open();
        more.findViewById(R.id.more_export_qr_code).performClick();
        Waits.until(() -> latestDialog() != null && latestDialog().findViewById(R.id.save_ablum) != null, 10000);
        File[] saved = new File(ETGlobal.appPath(), "qrcodes").listFiles();
        // Exactly one file, and a non-empty one, has to appear in the qrcodes folder under the app
        // path.
        assertTrue(saved != null && saved.length == 1 && saved[0].length() > 0);

        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.save_ablum).performClick();
        // The album copy's path is derived from the saved file's path by getSDcardDCIMFile.
        assertTrue(new File(ETGlobal.getSDcardDCIMFile(saved[0].getAbsolutePath())).length() > 0);
        dialog.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(more).getNextStartedActivity();
        // The started intent is a chooser; the ACTION_SEND it wraps is read from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void versionAndFirmwareShowTheAppTheCameraAndTheMCUAndTheLegalNoticeOpens() throws Exception {
        selectStandInCamera(true, 0); // discovery asks the HTTP type for its MCU version (the stand-in's 1.0.0.0.1)
        // The MCU version arrives during discovery, so it is awaited before the screen opens and
        // reads it.
        Waits.until(() -> "1.0.0.0.1".equals(BatteryHelper.getMCUVersion()), 15000);
        MoreActivity more = openFromTheHomeScreen();
        TextView version = more.findViewById(R.id.tx_more_page_version);
        TextView firmware = more.findViewById(R.id.tx_more_page_fwversion);
        Waits.until(() -> firmware.getText().toString().contains(device.firmware()), 15000);
        assertTrue(version.getText().toString().contains("6.4"));
        // The MCU version is shown in parentheses at the end of the firmware text.
        assertTrue(firmware.getText().toString().endsWith("(1.0.0.0.1)"));
        more.findViewById(R.id.more_page_legal_notice).performClick();
        assertNotNull(find(latestDialog().getWindow().getDecorView(), more.getString(R.string.str_more_legal_notice_text)));
    }
}
