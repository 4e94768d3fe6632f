package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.talranex.control.CameraScreens.button;
import static com.talranex.control.CameraScreens.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.velvivex.palette.controller.Controller;
import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.model.BitmapModel;
import com.github.velvivex.palette.view.model.MeasurePathModel;
import com.github.velvivex.palette.view.model.Model;
import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.Calibrations;
import com.talranex.measure.MeasureScaleView;
import com.talranex.presenter.DrawPresenter;
import com.talranex.view.coustomviews.MagnifierView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.camera.StandInCamera;

/**
 * The drawing and measuring tools joined on the camera screen, through its own top-bar buttons.
 * The screen is landscape, 1000x700 px. The decoded sub stream is 320x180, but the screen hands
 * CalibrationDataList and the DrawPresenter the size the camera reports, 3840x2160 (16:9, wider than
 * 1000:700): the video is fitted to the width, so the board is 1000x562, and one screen pixel is
 * 3840 / 1000 = 3.84 stream pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h700dp-land-mdpi")
public class UcamDrawTest {
    private StandInCamera camera;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;
    private View board;

    @Before
    public void open() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        Calibrations.reset(1, 1);
        controller = CameraScreens.playing(CameraType.IPC_IMX678_8mp_std);
        screen = controller.get();
        board = presenter().getView();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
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
            click(tools[i]); // a second tap puts the tool down
        }
        assertEquals(Controller.Command.DISABLE, drawing().getCommand());

        // text in the colour picked (red), then again larger, from the size popup
        click(R.id.draw_text_color);
        Dialog colours = ShadowDialog.getLatestDialog();
        ViewGroup sliders = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.content)).getChildAt(0);
        int[] red = {255, 0, 0};
        for (int i = 0; i < 3; i++) ((SeekBar) sliders.getChildAt(1 + i)).setProgress(red[i]);
        button(sliders, screen.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the picker closes
        int small = type(100, 400);
        assertTrue(small > 0 && Arrays.stream(pixels()).anyMatch(p -> p == Color.RED));
        click(R.id.draw_text_size);
        PopupWindow sizes = (PopupWindow) field(presenter(), DrawPresenter.class, "fontSizePopupWindow");
        SeekBar size = sizes.getContentView().findViewById(R.id.fontSizeSeekBar);
        size.setProgress(size.getProgress() * 2);
        sizes.dismiss();
        assertTrue(type(100, 480) > small);

        // The picker's answer comes back to the screen (request 9000); Robolectric's MediaStore hands back
        // a blank stand-in picture, so its place (the middle of the board) is checked.
        click(R.id.draw_photo);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Model picture = history().getMUndoStack().peek();
        assertTrue(picture instanceof BitmapModel && picture.dispatcher(500, 281) && !picture.dispatcher(100, 100));
    }

    @Test
    public void eraserExplodeAndDeleteChangeTheDrawing() throws Exception {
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
        assertEquals(0, Color.alpha(presenter().toPicture().getPixel(150, 300)));
        assertNotEquals(0, Color.alpha(presenter().toPicture().getPixel(150, 400)));

        click(R.id.draw_select);
        drag(150, 400, 150, 400);
        click(R.id.draw_delete);
        assertEquals(0, Color.alpha(presenter().toPicture().getPixel(150, 400)));
        assertEquals(1, history().getMUndoStack().size());
    }

    @Test
    public void calibrationsAddedByDrawingAreSelectedKeptAfterRestartAndEditedInTheDialog() throws Exception {
        calibrate("10X");
        assertEquals("384", text(R.id.calibration_pixeles_text)); // 100 screen px x 3.84, no decimals
        assertEquals(Controller.Command.DISABLE, drawing().getCommand());
        assertEquals("10X", CalibrationDataList.selected().name);

        Calibrations.restart();
        CalibrationDataList.refreshData();
        assertEquals("10X", CalibrationDataList.selected().name);

        // in the dialog: a row tapped, then select, edit (the form again) and delete
        calibrate("40X", "0.25");
        click(R.id.draw_calibration);
        ListView rows = calibrations().findViewById(R.id.calibration_list);
        rows.performItemClick(null, 0, 0);
        calibrations().findViewById(R.id.selectCalibration).performClick();
        assertEquals("10X", CalibrationDataList.selected().name);
        assertEquals("1mm", barText()); // the scale bar follows each pick
        rows.performItemClick(null, 1, 0);
        calibrations().findViewById(R.id.selectCalibration).performClick();
        assertEquals("0.5mm", barText());
        rows.performItemClick(null, 1, 0);
        calibrations().findViewById(R.id.editCalibration).performClick();
        ((TextView) screen.findViewById(R.id.calibration_name_text)).setText("60X");
        click(R.id.add_calibration_ok);
        assertEquals("60X", CalibrationDataList.itemOfIndex(1).name);
        click(R.id.draw_calibration);
        rows = calibrations().findViewById(R.id.calibration_list);
        rows.performItemClick(null, 1, 0);
        calibrations().findViewById(R.id.deleteCalibration).performClick();
        assertEquals(1, CalibrationDataList.dataCount());
        calibrations().findViewById(R.id.closeCalibration).performClick();

        calibrate("");
        assertEquals(screen.getString(R.string.empty_parameter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lengthsAreInTheSelectedCalibrationsUnitOrInPixels() throws Exception {
        click(R.id.draw_line_measure);
        drag(100, 200, 200, 200);
        click(R.id.draw_rect);
        drag(300, 200, 400, 250);
        click(R.id.draw_round_r);
        drag(600, 300, 700, 300);
        // The seeded sample (1000 µm = 2422 px of a 2592x1944 picture) is rescaled to the 2160 px high
        // stream: 2422 / 1944 x 2160 = 2691.2 px; 100 screen px = 384 stream px = 142.69 µm.
        assertEquals("Length:142.69µm", label(0));
        // Without a calibration lengths are pixels (read at once: an empty list gets the sample again
        // at the screen's next stream-size refresh).
        CalibrationDataList.delete(0);
        assertEquals("Length:100.00", label(0));
        assertEquals("Radius:100.00 Area:31415.93", label(2));

        // 100 screen px = 384 stream px = 1 mm; a 100 px line is 384 stream px again, so 1 mm.
        calibrate("ref");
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
    public void drawingShowsTheMagnifierAndGoesIntoTheSnapshot() throws Exception {
        assertTrue(field(screen, UcamActivity.class, "scaleView") instanceof MeasureScaleView);
        assertEquals(View.VISIBLE, ((View) field(screen, UcamActivity.class, "scaleView")).getVisibility());

        click(R.id.draw_line);
        MagnifierView magnifier = (MagnifierView) field(screen, UcamActivity.class, "magnifierView");
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 350, 40, 0));
        assertTrue((boolean) field(magnifier, MagnifierView.class, "showing"));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 400, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 400, 40, 0));
        assertFalse((boolean) field(magnifier, MagnifierView.class, "showing"));
        Bitmap overlay = presenter().toPicture();
        assertTrue(Color.alpha(overlay.getPixel(350, 40)) != 0);
        click(R.id.draw_line);

        // the scale bar, once dragged, goes into the picture too
        MeasureScaleView bar = (MeasureScaleView) field(screen, UcamActivity.class, "scaleView");
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 5, 105, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 5, 105, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap scaleBar = bar.toBitmap();

        File[] before = files();
        CameraScreens.snapshot(screen);
        File saved = Arrays.stream(files()).filter(f -> !Arrays.asList(before).contains(f)).findFirst().orElse(null);
        assertNotNull(saved);
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The 3840x2160 picture is wider than the screen, so the overlay is scaled by 3840 / 1000 from the top
        // left; x 350 falls in a coloured bar of the stand-in's picture, where the (white) line shows.
        float scale = picture.getWidth() / (float) ETGlobal.W;
        int line = picture.getPixel((int) (350 * scale), (int) (40 * scale));
        int plain = picture.getPixel((int) (350 * scale), (int) (100 * scale));
        int ink = overlay.getPixel(350, 40); // the line's colour is in the picture where it was drawn
        assertTrue(near(line, ink) && line != plain);
        // the bar is placed from the screen's centre to the picture's, scaled alike; checked inside its solid parts
        int checked = 0;
        for (int y = 1; y < scaleBar.getHeight() - 1; y++) {
            for (int x = 1; x < scaleBar.getWidth() - 1; x++) {
                int c = scaleBar.getPixel(x, y);
                if (Color.alpha(c) == 255 && c == scaleBar.getPixel(x - 1, y - 1) && c == scaleBar.getPixel(x + 1, y + 1)) {
                    checked++;
                    assertTrue(near(c, picture.getPixel((int) ((bar.getLeft() - ETGlobal.W / 2f + x) * scale + picture.getWidth() / 2f),
                            (int) ((bar.getTop() - ETGlobal.H / 2f + y) * scale + picture.getHeight() / 2f))));
                }
            }
        }
        assertTrue(checked > 0);
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60; // the JPEG's own error
    }

    /** Adds a calibration as a user does: the screen's button, the dialog's add, a 100 px line, mm, 2 places. */
    private void calibrate(String name) {
        calibrate(name, "1");
    }

    private void calibrate(String name, String length) {
        click(R.id.draw_calibration);
        calibrations().findViewById(R.id.addCalibration).performClick();
        drag(200, 300, 300, 300);
        ((TextView) screen.findViewById(R.id.calibration_name_text)).setText(name);
        ((TextView) screen.findViewById(R.id.calibration_length_text)).setText(length);
        click(R.id.calibration_unit_text);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // cm, mm, µm, nm, inch
        click(R.id.calibration_decimal_text);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // 0, 1, 2, 3
        click(R.id.add_calibration_ok);
    }

    private Object barText() throws Exception {
        return field(field(screen, UcamActivity.class, "scaleView"), MeasureScaleView.class, "label");
    }

    private static Dialog calibrations() {
        return ShadowDialog.getLatestDialog();
    }

    private DrawPresenter presenter() throws Exception {
        return (DrawPresenter) field(screen, UcamActivity.class, "mDrawPresenter");
    }

    private Controller drawing() throws Exception {
        return (Controller) field(presenter(), DrawPresenter.class, "controller");
    }

    private HistoryUtil history() throws Exception {
        return (HistoryUtil) field(drawing(), Controller.class, "history");
    }

    private String label(int index) throws Exception {
        return ((MeasurePathModel) history().getMUndoStack().get(index)).getText().invoke();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void drag(float x1, float y1, float x2, float y2) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            board.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snapshot overlay's pixels. */
    private int[] pixels() throws Exception {
        Bitmap picture = presenter().toPicture();
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return pixels;
    }

    /** Pixels of the snapshot overlay that are drawn on. */
    private int inked() throws Exception {
        return (int) Arrays.stream(pixels()).filter(p -> Color.alpha(p) != 0).count();
    }

    /** The text tool's word typed at x, y; gives the pixels it added. */
    private int type(float x, float y) throws Exception {
        int before = inked();
        click(R.id.draw_text);
        drag(x, y, x, y);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Cell");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return inked() - before;
    }

    private static File[] files() {
        return CameraScreens.files(ETGlobal.userImagePath(), ".jpg");
    }
}
