package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.model.data.LeftSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.camera.CameraCgi;
import standin.camera.StandInCamera;

/** The camera screen's parameter panel (button 9), each control through its own views, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class UcamParamsTest {
    private StandInCamera camera;
    private CameraCgi cgi;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;
    /**
     * Set only by openScreen, so row and header work only after it; the HTTP test never sets it.
     */
    private ListView list;

    /**
     * The camera starts first, as RTSP type (http false), so the screen finds it listening when it
     * opens.
     */
    private void open(CameraType type) throws Exception {
        startCamera(false);
        openScreen(type);
    }

    private void startCamera(boolean http) throws Exception {
        camera = new StandInCamera("127.0.0.1", http);
        camera.start();
        // cgi wraps this camera, so every later value check reads the instance the screen talks
        // to.
        cgi = CameraCgi.of(camera);
    }

    private void openScreen(CameraType type) throws Exception {
        controller = CameraScreens.playing(type);
        screen = controller.get();
        screen.findViewById(9).performClick();
        // The panel's settings arrive after the click; without this wait row would throw "no row"
        // for every key.
        Waits.until(() -> !ETGlobal.items.isEmpty(), 5000);
        list = screen.findViewById(R.id.list_set);
    }

    @Before
    public void reset() {
        // A static flag that survives between tests; the saving test sets it, and left true it
        // would replay saved values into later tests.
        ETGlobal.mSaveCameraParam = false;
    }

    private void closeScreen() {
        controller.pause().stop().destroy();
        // Nulling the controller keeps close from destroying a screen the test already closed
        // itself.
        controller = null;
    }

    @After
    public void close() {
        if (controller != null) closeScreen();
        camera.stop();
    }

    /** The first view with this id among the left list's headers. */
    private <T extends View> T header(int id) {
        // Headers fill adapter positions 0 up to getHeaderViewsCount() - 1; each is inflated anew,
        // and null comes back when none holds the id, which the slice-mode test polls for.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View found = list.getAdapter().getView(i, null, list).findViewById(id);
            if (found != null) return (T) found;
        }
        return null;
    }

    /** The panel's row of the setting with this key, as the list shows it. */
    private View row(String key) {
        for (int i = 0; i < ETGlobal.items.size(); i++) {
            if (key.equals(((LeftSetting) ETGlobal.items.get(i)).mKey)) {
                // Rows follow the headers, so with 2 headers items[0] is adapter position 2.
                return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void press(View view) {
        // A touch-down then touch-up pair through dispatchTouchEvent, so the view's touch handling
        // runs as it would for a finger.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void until(String key, String value) throws Exception {
        // Comparing from the expected side keeps a null camera value a plain mismatch rather than
        // an exception.
        Waits.until(() -> value.equals(cgi.value(key)), 5000);
    }

    private void changes(String key, Runnable action) throws Exception {
        // Only a change is awaited, so no step size or direction is assumed; the key must already
        // have a non-null value.
        String before = cgi.value(key);
        action.run();
        Waits.until(() -> !before.equals(cgi.value(key)), 5000);
    }

    @Test
    public void sliderMinusTypedValueAndNameReachTheCamera() throws Exception {
        open(CameraType.IPC_IMX678_8mp_std);
        changes("Contrast", () -> {
            SeekBar slider = row("Contrast").findViewById(R.id.layout_left_list_item_seek_value);
            slider.setProgress(80);
            // setProgress from code fires no stop-tracking callback, so the listener's release
            // handler is called directly, as a drag's end would call it.
            Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        });
        changes("Saturation", () -> press(row("Saturation").findViewById(R.id.layout_left_list_item_seek_minus)));
        EditText typed = row("Acutance").findViewById(R.id.layout_left_list_item_edit);
        typed.requestFocus();
        typed.setText("77");
        // Editor action 6 is IME_ACTION_DONE, the keyboard's done key.
        typed.onEditorAction(6);
        until("Acutance", "77");
        // tapping the name puts that one setting back to its default
        row("Contrast").findViewById(R.id.layout_left_list_item_text_name).performClick();
        // 50 is the camera's default Contrast, the same value it reports after resetparam_cgi.
        until("Contrast", "50");
    }

    @Test
    public void theCheckboxesSwitchTheCameraModes() throws Exception {
        open(CameraType.IPC_IMX678_8mp_std);
        // Each click only has to move the camera's value, whichever way the mode flips.
        changes("AutoExp", () -> row("AutoExp").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("AutoAwb", () -> row("AutoAwb").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("AntiFog", () -> row("AntiFog").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("ColorToBlack", () -> row("ColorToBlack").findViewById(R.id.layout_left_list_item_check).performClick());
    }

    @Test
    public void resetAllAsksThenPutsTheDefaultsBack() throws Exception {
        open(CameraType.IPC_IMX678_8mp_std);
        changes("Contrast", () -> press(row("Contrast").findViewById(R.id.layout_left_list_item_seek_plus)));
        screen.findViewById(R.id.setting_reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The reset runs only once the confirmation's positive button is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Contrast", "50");
    }

    @Test
    public void savedParametersAreReplayedToTheNextCamera() throws Exception {
        open(CameraType.IPC_IMX678_8mp_std);
        changes("Contrast", () -> press(row("Contrast").findViewById(R.id.layout_left_list_item_seek_plus)));
        String saved = cgi.value("Contrast");
        CheckBox save = screen.findViewById(R.id.save_camera_params_checkbox);
        // The box is marked pressed before the click, as a user's touch would leave it.
        save.setPressed(true);
        save.performClick();
        assertTrue(ETGlobal.mSaveCameraParam);
        closeScreen();
        // the camera back at its defaults, then the screen again: it gets the saved values
        new java.net.URL("http://127.0.0.1:" + StandInCamera.HTTP_PORT + "/cgi-bin/resetparam_cgi?user=admin&pwd=" + CameraCgi.PASSWORD)
                .openStream().close();
        assertEquals("50", cgi.value("Contrast"));
        openScreen(CameraType.IPC_IMX678_8mp_std);
        // Longer wait: the saved values go out only after the reopened screen has read the camera.
        Waits.until(() -> saved.equals(cgi.value("Contrast")), 15000); // after the screen has read the camera
    }

    @Test
    public void theWorkModeSpinnerSwitchesTheCamera() throws Exception {
        open(CameraType.IPC_IMX678_8mp_std);
        Spinner modes = null;
        // The work-mode spinner is the first header whose first child is a Spinner; the loop stops
        // once it is found.
        for (int i = 0; modes == null && i < list.getHeaderViewsCount(); i++) {
            View header = list.getAdapter().getView(i, null, list);
            if (header instanceof android.view.ViewGroup && ((android.view.ViewGroup) header).getChildAt(0) instanceof Spinner) {
                modes = (Spinner) ((android.view.ViewGroup) header).getChildAt(0);
            }
        }
        assertEquals(6, cgi.workMode());
        modes.setSelection(2); // {6, 1, 8}: mode 1
        // Runs the posted selection callback, which setSelection does not call synchronously.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Waits.until(() -> cgi.workMode() == 1, 5000);
    }

    @Test
    public void sliceModeRadiosSetTheCamera() throws Exception {
        open(CameraType.IPC_IMX412_12mp_std);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // getParams asks for the slice mode 450 ms on
        // The slice radios show only after the camera answered that delayed request.
        Waits.until(() -> header(R.id.bf_gn) != null, 5000);
        RadioButton bright = header(R.id.bf_gn);
        bright.setPressed(true);
        bright.performClick();
        // bf_gn is slice mode 7 on the camera.
        Waits.until(() -> cgi.sliceMode() == 7, 5000);
    }

    @Test
    public void microscopeTypeAndLightSourceRadiosSetTheHttpCamera() throws Exception {
        startCamera(true);
        new java.net.URL("http://127.0.0.1:" + StandInCamera.HTTP_PORT + "/cgi-bin/httpparam_cgi?user=admin&pwd=" + CameraCgi.PASSWORD
                + "&action=set&LightSource=3").openStream().close(); // the camera on its light source 2
        controller = CameraScreens.open(CameraType.HTTP_5mp_8mp_12mp_std);
        screen = controller.get();
        View parameterButton = screen.findViewById(9);
        // Button 9 is usable only after the screen's first parameter read; pressing earlier would
        // open an empty panel.
        Waits.until(() -> parameterButton.getVisibility() == View.VISIBLE && parameterButton.isEnabled(), 15000); // after the first parameter read
        parameterButton.performClick();
        ListView right = screen.findViewById(R.id.list_dip);
        Waits.until(() -> right.getAdapter() != null && right.getAdapter().getView(0, null, right)
                .findViewById(R.id.microscope_types) != null, 5000);
        View header = right.getAdapter().getView(0, null, right);
        RadioGroup types = header.findViewById(R.id.microscope_types);
        RadioGroup lights = header.findViewById(R.id.light_source);
        // Traced through the taps below: MicroscopeType 0 is industrial, 1 biological, 2
        // metallographic; LightSource 2 is light_source_1 and 3 is light_source_2.
        assertEquals(R.id.microscope_types_industrial, types.getCheckedRadioButtonId());
        assertEquals(R.id.light_source_2, lights.getCheckedRadioButtonId());
        tap(header, R.id.microscope_types_biological, "1/2");
        // Choosing biological moved the camera to LightSource 2, and the group followed to
        // light_source_1.
        assertEquals(R.id.light_source_1, lights.getCheckedRadioButtonId());
        tap(header, R.id.light_source_2, "1/3");
        tap(header, R.id.light_source_1, "1/2");
        tap(header, R.id.microscope_types_metallographic, "2/2");
        tap(header, R.id.microscope_types_industrial, "0/2");
    }

    /** A user's tap on a radio once the groups are enabled again (2 s after a type change), until the camera has MicroscopeType/LightSource. */
    private void tap(View header, int id, String optics) throws Exception {
        // Advances the main looper 2 s so the groups, disabled after a type change, accept the
        // tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        header.findViewById(id).setPressed(true);
        header.findViewById(id).performClick();
        Waits.until(() -> optics.equals(cgi.httpValue("MicroscopeType") + "/" + cgi.httpValue("LightSource")), 5000);
    }
}
