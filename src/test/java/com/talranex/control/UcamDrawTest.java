package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.velvivex.palette.controller.Controller;
import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.model.MeasurePathModel;
import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.Calibrations;
import com.talranex.measure.MeasureScaleView;
import com.talranex.presenter.DrawPresenter;
import com.talranex.view.coustomviews.MagnifierView;
import com.talranex.view.dialog.RenameDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.HostAvcDecoder;
import standin.camera.HostSurfaces;
import standin.camera.StandInCamera;

/** The drawing and measuring tools joined on the camera screen, through its own top-bar buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UcamDrawTest {
    private StandInCamera camera;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;
    private View board;
    private final List<Message> sizes = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Message message) {
        if (message.what == 9019) sizes.add(Message.obtain(message));
    }

    @Before
    public void open() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        HostAvcDecoder.register();
        HostSurfaces.register(RuntimeEnvironment.getApplication());
        System.setProperty("kopa.device.ip", "127.0.0.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ETGlobal.items.clear();
        ETGlobal.mDips.clear();
        Calibrations.reset(1, 1);
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class)
                .putExtra("CAMERA_TYPE", CameraType.IPC_IMX678_8mp_std).putExtra("RTSPIP", "127.0.0.1");
        controller = Robolectric.buildActivity(UcamActivity.class, intent).setup();
        screen = controller.get();
        Waits.until(() -> !sizes.isEmpty(), 20000);
        board = presenter().getView();
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void toolsDrawMeasureMagnifyAndGoIntoTheSnapshot() throws Exception {
        assertTrue(field(screen, UcamActivity.class, "scaleView") instanceof MeasureScaleView);
        assertEquals(View.VISIBLE, ((View) field(screen, UcamActivity.class, "scaleView")).getVisibility());

        screen.findViewById(R.id.draw_line).performClick();
        MagnifierView magnifier = (MagnifierView) field(screen, UcamActivity.class, "magnifierView");
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 90, 40, 0));
        assertTrue((boolean) field(magnifier, MagnifierView.class, "showing"));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 140, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 140, 40, 0));
        assertTrue(!(boolean) field(magnifier, MagnifierView.class, "showing"));
        Bitmap overlay = presenter().toPicture();
        assertTrue(Color.alpha(overlay.getPixel(90, 40)) != 0);
        screen.findViewById(R.id.draw_line).performClick();

        screen.findViewById(R.id.draw_line_measure).performClick();
        drag(40, 150, 140, 150);
        screen.findViewById(R.id.draw_line_measure).performClick();
        assertEquals(Controller.Command.DISABLE, ((Controller) field(presenter(), DrawPresenter.class, "controller")).getCommand());
        HistoryUtil history = (HistoryUtil) field(field(presenter(), DrawPresenter.class, "controller"), Controller.class, "history");
        MeasurePathModel distance = (MeasurePathModel) history.getMUndoStack().get(1);
        assertTrue(distance.getText().invoke().endsWith("µm")); // the seeded sample calibration's unit
        CalibrationDataList.delete(0); // no calibration left: pixels
        assertEquals("Length:100.00", distance.getText().invoke());

        File[] before = files();
        screen.findViewById(5).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof RenameDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog naming = ShadowDialog.getLatestDialog();
        button(naming.getWindow().getDecorView(), screen.getString(R.string.ok)).performClick();
        File saved = Arrays.stream(files()).filter(f -> !Arrays.asList(before).contains(f)).findFirst().orElse(null);
        assertNotNull(saved);
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        float scale = picture.getWidth() / (float) ETGlobal.W;
        int line = picture.getPixel((int) (90 * scale), (int) (40 * scale));
        int plain = picture.getPixel((int) (90 * scale), (int) (100 * scale));
        int ink = overlay.getPixel(90, 40); // the line's colour is in the picture where it was drawn
        assertTrue(Math.abs(Color.red(line) - Color.red(ink)) + Math.abs(Color.green(line) - Color.green(ink))
                + Math.abs(Color.blue(line) - Color.blue(ink)) < 40 && line != plain);
    }

    private DrawPresenter presenter() throws Exception {
        return (DrawPresenter) field(screen, UcamActivity.class, "mDrawPresenter");
    }

    private void drag(float x1, float y1, float x2, float y2) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, x2, y2, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] files() {
        File[] found = new File(ETGlobal.userImagePath()).listFiles((dir, name) -> name.endsWith(".jpg"));
        return found == null ? new File[0] : found;
    }

    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static View button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
