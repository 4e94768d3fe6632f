package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.model.data.LeftSetting;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.camera.CameraCgi;
import standin.camera.HostAvcDecoder;
import standin.camera.HostSurfaces;
import standin.camera.StandInCamera;

/** The camera screen's parameter panel (button 9), each control through its own views, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class UcamParamsTest {
    private StandInCamera camera;
    private CameraCgi cgi;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;
    private ListView list;
    private volatile boolean playing;

    @Subscribe
    public void on(Message message) {
        if (message.what == 9019) playing = true;
    }

    private void open(CameraType type) throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        cgi = CameraCgi.of(camera);
        HostAvcDecoder.register();
        HostSurfaces.register(RuntimeEnvironment.getApplication());
        System.setProperty("kopa.device.ip", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ETGlobal.items.clear();
        ETGlobal.mDips.clear();
        playing = false;
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class)
                .putExtra("CAMERA_TYPE", type).putExtra("RTSPIP", "127.0.0.1");
        controller = Robolectric.buildActivity(UcamActivity.class, intent).setup();
        screen = controller.get();
        Waits.until(() -> playing, 20000);
        screen.findViewById(9).performClick();
        Waits.until(() -> !ETGlobal.items.isEmpty(), 5000);
        list = screen.findViewById(R.id.list_set);
    }

    @Before
    public void openDefault() throws Exception {
        ETGlobal.mSaveCameraParam = false;
        open(CameraType.IPC_IMX678_8mp_std);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
        camera.stop();
    }

    /** The first view with this id among the left list's headers. */
    private <T extends View> T header(int id) {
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
                return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void until(String key, String value) throws Exception {
        Waits.until(() -> value.equals(cgi.value(key)), 5000);
    }

    private void changes(String key, Runnable action) throws Exception {
        String before = cgi.value(key);
        action.run();
        Waits.until(() -> !before.equals(cgi.value(key)), 5000);
    }

    @Test
    public void sliderMinusTypedValueAndNameReachTheCamera() throws Exception {
        changes("Contrast", () -> {
            SeekBar slider = row("Contrast").findViewById(R.id.layout_left_list_item_seek_value);
            slider.setProgress(80);
            Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        });
        changes("Saturation", () -> press(row("Saturation").findViewById(R.id.layout_left_list_item_seek_minus)));
        EditText typed = row("Acutance").findViewById(R.id.layout_left_list_item_edit);
        typed.requestFocus();
        typed.setText("77");
        typed.onEditorAction(6);
        until("Acutance", "77");
        // tapping the name puts that one setting back to its default
        row("Contrast").findViewById(R.id.layout_left_list_item_text_name).performClick();
        until("Contrast", "50");
    }

    @Test
    public void theCheckboxesSwitchTheCameraModes() throws Exception {
        changes("AutoExp", () -> row("AutoExp").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("AutoAwb", () -> row("AutoAwb").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("AntiFog", () -> row("AntiFog").findViewById(R.id.layout_left_list_item_check).performClick());
        changes("ColorToBlack", () -> row("ColorToBlack").findViewById(R.id.layout_left_list_item_check).performClick());
    }

    @Test
    public void resetAllAsksThenPutsTheDefaultsBack() throws Exception {
        changes("Contrast", () -> press(row("Contrast").findViewById(R.id.layout_left_list_item_seek_plus)));
        screen.findViewById(R.id.setting_reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("Contrast", "50");
    }

    @Test
    public void savedParametersAreReplayedToTheNextCamera() throws Exception {
        changes("Contrast", () -> press(row("Contrast").findViewById(R.id.layout_left_list_item_seek_plus)));
        String saved = cgi.value("Contrast");
        CheckBox save = screen.findViewById(R.id.save_camera_params_checkbox);
        save.setPressed(true);
        save.performClick();
        assertTrue(ETGlobal.mSaveCameraParam);
        close();
        open(CameraType.IPC_IMX678_8mp_std); // a camera at its defaults gets the saved values
        until("Contrast", saved);
    }

    @Test
    public void theWorkModeSpinnerSwitchesTheCamera() throws Exception {
        Spinner modes = null;
        for (int i = 0; modes == null && i < list.getHeaderViewsCount(); i++) {
            View header = list.getAdapter().getView(i, null, list);
            if (header instanceof android.view.ViewGroup && ((android.view.ViewGroup) header).getChildAt(0) instanceof Spinner) {
                modes = (Spinner) ((android.view.ViewGroup) header).getChildAt(0);
            }
        }
        assertEquals(6, cgi.workMode());
        modes.setSelection(2); // {6, 1, 8}: mode 1
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Waits.until(() -> cgi.workMode() == 1, 5000);
    }


}
