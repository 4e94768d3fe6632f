package com.talranex.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.velvivex.palette.controller.Controller;
import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.model.BitmapModel;
import com.github.velvivex.palette.view.model.MeasurePathModel;
import com.github.velvivex.palette.view.model.Model;
import com.rendaren.ipc.R;
import com.talranex.app.KoPaApplication;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.Calibrations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h700dp-mdpi")
public class DrawPresenterTest {
    private Activity activity;
    private DrawPresenter presenter;
    private View board;
    private RelativeLayout root;
    private int forwarded;

    @Before
    public void setUp() throws Exception {
        Calibrations.reset(800, 600);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new RelativeLayout(activity);
        activity.setContentView(root);
        presenter = new DrawPresenter(activity, e -> forwarded++, KoPaApplication.getAppContext().sharePreference);
        presenter.updateStreamSize(800, 600);
        board = presenter.getView();
        root.addView(board, new RelativeLayout.LayoutParams(800, 600));
        presenter.addCalibrationView(root);
        RelativeLayout bar = new RelativeLayout(activity);
        for (int id : new int[]{R.id.back_top, R.id.draw_calibration}) {
            ImageButton b = new ImageButton(activity);
            b.setId(id);
            bar.addView(b, new RelativeLayout.LayoutParams(10, 10));
        }
        bar.addView(DrawPresenter.Companion.contentView(activity));
        root.addView(bar);
        presenter.initDrawButtons(bar);
        idle();
    }

    @Test
    public void eachToolDrawsOnTheBoard() throws Exception {
        int[] tools = {R.id.draw_arrow, R.id.draw_line, R.id.draw_oval, R.id.draw_round, R.id.draw_freehand,
                R.id.draw_line_measure, R.id.draw_rect, R.id.draw_round_r};
        int before = inked();
        for (int i = 0; i < tools.length; i++) {
            click(tools[i]);
            drag(50 + i * 90, 50, 100 + i * 90, 150);
            int now = inked();
            assertTrue("tool " + i, now > before);
            before = now;
            click(tools[i]);
        }
        assertEquals(Controller.Command.DISABLE, controller().getCommand());
        assertTrue(forwarded > 0);

        click(R.id.draw_text);
        drag(100, 400, 100, 400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Cell");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(inked() > before);
        before = inked();

        // Robolectric's MediaStore hands back a blank stand-in picture, so its place is checked.
        presenter.selectBitmap(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Model picture = history().getMUndoStack().peek();
        assertTrue(picture instanceof BitmapModel && picture.dispatcher(400, 300) && !picture.dispatcher(100, 100));
    }

    @Test
    public void eraserDeleteAndExplodeChangeTheDrawing() throws Exception {
        click(R.id.draw_line);
        drag(100, 100, 300, 100);
        drag(100, 300, 300, 300);
        int two = inked();
        click(R.id.draw_eraser);
        drag(200, 80, 200, 120);
        int erased = inked();
        assertTrue(erased < two && erased > 0);

        click(R.id.draw_rotate);
        drag(150, 300, 150, 400);
        assertEquals(0, Color.alpha(presenter.toPicture().getPixel(150, 300)));
        assertNotEquals(0, Color.alpha(presenter.toPicture().getPixel(150, 400)));

        click(R.id.draw_select);
        drag(150, 400, 150, 400);
        click(R.id.draw_delete);
        assertEquals(0, Color.alpha(presenter.toPicture().getPixel(150, 400)));
        assertEquals(1, history().getMUndoStack().size());
    }

    @Test
    public void lengthsAreInTheSelectedCalibrationsUnitOrInPixels() throws Exception {
        CalibrationDataList.data();
        click(R.id.draw_line_measure);
        drag(100, 200, 200, 200);
        click(R.id.draw_rect);
        drag(300, 200, 400, 250);
        click(R.id.draw_round_r);
        drag(600, 300, 700, 300);
        assertEquals("Length:100.00", label(0));

        CalibrationDataList.add(new CalibrationDataList.CalibrationData("ref", "mm", 1f, 100f, false, 2, 800, 600, 0, 0));
        presenter.redraw();
        assertEquals("Length:1.00mm", label(0));
        assertEquals("W:1.00mm H:0.50mm Area:0.50mm²", label(1));
        assertEquals("Radius:1.00mm Area:3.14mm²", label(2));
    }

    @Test
    public void protractorArmsAtRightAnglesRead90Degrees() throws Exception {
        click(R.id.draw_protractor);
        drag(100, 300, 300, 300);
        drag(300, 300, 300, 100);
        assertEquals("90.00°", label(0));
    }

    @Test
    public void calibrationAddedByDrawingIsSelectedAndKeptAfterRestart() throws Exception {
        activity.findViewById(R.id.draw_calibration).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.addCalibration).performClick();
        assertEquals(Controller.Command.CALIBRATION, controller().getCommand());
        drag(200, 300, 300, 300);
        assertEquals("100", text(R.id.calibration_pixeles_text));

        ((TextView) activity.findViewById(R.id.calibration_name_text)).setText("10X");
        ((TextView) activity.findViewById(R.id.calibration_length_text)).setText("50");
        ((TextView) activity.findViewById(R.id.calibration_decimal_text)).setText("1");
        activity.findViewById(R.id.add_calibration_ok).performClick();
        assertEquals(Controller.Command.DISABLE, controller().getCommand());
        assertEquals("10X", CalibrationDataList.selected().name);

        Calibrations.restart();
        CalibrationDataList.refreshData();
        assertEquals("10X", CalibrationDataList.selected().name);
        assertEquals("50.0µm", presenter.getRealLengthFormattedString(100));

        presenter.addClibration();
        drag(200, 300, 300, 300);
        ((TextView) activity.findViewById(R.id.calibration_length_text)).setText("50");
        activity.findViewById(R.id.add_calibration_ok).performClick();
        assertEquals(activity.getString(R.string.empty_parameter), ShadowToast.getTextOfLatestToast());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void drag(float x1, float y1, float x2, float y2) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            board.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Pixels of the snapshot overlay that are drawn on. */
    private int inked() {
        Bitmap picture = presenter.toPicture();
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        int n = 0;
        for (int p : pixels) {
            if (Color.alpha(p) != 0) n++;
        }
        return n;
    }

    private Controller controller() throws Exception {
        Field f = DrawPresenter.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (Controller) f.get(presenter);
    }

    private HistoryUtil history() throws Exception {
        Field f = Controller.class.getDeclaredField("history");
        f.setAccessible(true);
        return (HistoryUtil) f.get(controller());
    }

    private String label(int index) throws Exception {
        return ((MeasurePathModel) history().getMUndoStack().get(index)).getText().invoke();
    }
}
