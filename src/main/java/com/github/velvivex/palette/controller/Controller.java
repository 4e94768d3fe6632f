package com.github.velvivex.palette.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.github.velvivex.palette.util.CalibrationDelegate;
import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.BoardView;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.github.velvivex.palette.view.layer.BitmapCacheLayer;
import com.github.velvivex.palette.view.layer.CacheLayer;
import com.github.velvivex.palette.view.layer.CalibrationCacheLayer;
import com.github.velvivex.palette.view.layer.DrawCacheLayer;
import com.github.velvivex.palette.view.layer.EraserCacheLayer;
import com.github.velvivex.palette.view.layer.ProtractorShapeCacheLayer;
import com.github.velvivex.palette.view.layer.SelectCacheLayer;
import com.github.velvivex.palette.view.layer.ShapeCacheLayer;
import com.github.velvivex.palette.view.layer.ShapeMeasureCacheLayer;
import com.github.velvivex.palette.view.layer.TextCacheLayer;
import com.github.velvivex.palette.view.model.BitmapModel;
import com.github.velvivex.palette.view.model.CalibrationPathModel;
import com.github.velvivex.palette.view.model.Model;
import com.github.velvivex.palette.view.model.TextModel;
import com.github.velvivex.palette.view.shape.Shape;
import com.github.velvivex.palette.view.shape.ShapeMeasure;

import java.util.Iterator;

import kotlin.Unit;

/**
 * The drawing board: owns the board view, the history of what is drawn (drawn into a bitmap the
 * size the view first gets) and the tool (a CacheLayer) the current Command arms. Each touch goes
 * first to the event handler, then, unless the command is DISABLE, to the tool, in board pixels
 * (view pixels divided by the view's scale against the board). The surface shows the history with
 * the tool's gesture in progress on top.
 */
public class Controller implements BoardView.Listener {

    public enum Command {
        DISABLE, SELECT, SHAPE, SHAPE_MEASURE, CALIBRATION, ERASER, DRAW, BITMAP, PROTRACTOR_SHAPE, EXPLODE, TEXT
    }

    /** Size of measuring labels; about 21 px a character, as the measuring tools reckon. */
    private static final float LABEL_TEXT_SIZE = 36f;

    private final Activity activity;
    private final BoardView view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HistoryUtil history;
    private final BitmapCacheLayer.BitmapContainer bitmapContainer = new BitmapCacheLayer.BitmapContainer();
    private Bitmap historyBitmap;
    private CacheLayer layer;
    private Command command = Command.DISABLE;
    private CalibrationDelegate delegate;
    private BoardViewTouchEvent eventHandler;
    private boolean multiTouch;
    private Shape shape;
    private ShapeMeasure shapeMeasure;
    private WordPad wordPad = new WordPad();
    private boolean bitmapPending;

    public Controller(Activity activity) {
        this.activity = activity;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5f);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(LABEL_TEXT_SIZE);
        history = new HistoryUtil(null, this::render);
        view = new BoardView(activity, this);
    }

    public SurfaceView getView() {
        return view;
    }

    public void setDelegate(CalibrationDelegate delegate) {
        this.delegate = delegate;
    }

    /** When false, touches with more than one finger do not reach the tool. */
    public void setMultiTouch(boolean multiTouch) {
        this.multiTouch = multiTouch;
    }

    public void setEventHandler(BoardViewTouchEvent eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** Colour of lines and labels drawn next. */
    public void setStrokeColor(int color) {
        paint.setColor(color);
        textPaint.setColor(color);
    }

    /** Line width of the lines drawn next and of those drawn already. */
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        for (Model model : history.getMUndoStack()) {
            model.updateStrokeWidth(width);
        }
        history.redrawCanvas();
    }

    /** Colour of what is drawn and written next, and of the models picked with the select tool. */
    public void setStrokeColorAndUpdate(int color) {
        setStrokeColor(color);
        wordPad.setFontColor(color);
        for (Model model : history.getMUndoStack()) {
            if (model.getSelected() && !(model instanceof BitmapModel)) {
                model.updateColor(color);
            }
        }
        history.redrawCanvas();
    }

    /** Font size of the texts written next and of the picked texts. */
    public void updateFontSize(int size) {
        wordPad.setFontSize(size);
        for (Model model : history.getMUndoStack()) {
            if (model.getSelected() && model instanceof TextModel) {
                ((TextModel) model).updateFontSize(size);
            }
        }
        history.redrawCanvas();
    }

    /** The plain shape the SHAPE command draws. */
    public void drawShape(Shape shape) {
        this.shape = shape;
    }

    /** The measuring shape the SHAPE_MEASURE command draws. */
    public void drawShapeMeasure(ShapeMeasure shapeMeasure) {
        this.shapeMeasure = shapeMeasure;
    }

    /** A new text pad for the TEXT command; its settings apply to the texts written next. */
    public WordPad drawText() {
        wordPad = new WordPad();
        return wordPad;
    }

    /** Puts the picture on the board, now if the picture tool is armed, else when it is. */
    public void drawBitmap(Bitmap bitmap) {
        bitmapContainer.setBitmap(bitmap);
        if (layer instanceof BitmapCacheLayer) {
            ((BitmapCacheLayer) layer).drawBitmap();
        } else {
            bitmapPending = true;
        }
    }

    public void deleteSelected() {
        Iterator<Model> it = history.getMUndoStack().iterator();
        while (it.hasNext()) {
            if (it.next().getSelected()) {
                it.remove();
            }
        }
        history.redrawCanvas();
    }

    /** Removes the calibration reference line. */
    public void removeCalibrationPath() {
        if (layer instanceof CalibrationCacheLayer) {
            ((CalibrationCacheLayer) layer).removeLastCalibration();
        } else {
            history.getMUndoStack().removeIf(model -> model instanceof CalibrationPathModel);
        }
        history.redrawCanvas();
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        if (layer != null) {
            layer.onDestroy();
            layer = null;
        }
        for (Model model : history.getMUndoStack()) {
            model.setSelected(false);
        }
        this.command = command;
        createLayer();
        history.redrawCanvas();
    }

    /** Draws the history again, e.g. for labels after another calibration was selected. */
    public void redraw() {
        history.redrawCanvas();
    }

    /** What is drawn, at board size, without frames; null before the board has a size. */
    public Bitmap toPicture() {
        if (historyBitmap == null) {
            return null;
        }
        Bitmap picture = Bitmap.createBitmap(historyBitmap.getWidth(), historyBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        for (Model model : history.getMUndoStack()) {
            model.drawHistory(canvas, model.getMHistory(), false);
        }
        return picture;
    }

    private void createLayer() {
        if (historyBitmap == null) {
            return;
        }
        int w = historyBitmap.getWidth();
        int h = historyBitmap.getHeight();
        Bitmap.Config format = Bitmap.Config.ARGB_8888;
        CacheLayer l = null;
        switch (command) {
            case SELECT:
            case EXPLODE:
                l = new SelectCacheLayer(format, w, h, paint, history, command == Command.EXPLODE);
                break;
            case SHAPE:
                if (shape != null) {
                    l = new ShapeCacheLayer(shape, format, w, h, paint);
                }
                break;
            case SHAPE_MEASURE:
                if (shapeMeasure != null) {
                    ShapeMeasureCacheLayer measure = new ShapeMeasureCacheLayer(shapeMeasure, format, w, h, paint, textPaint);
                    measure.setDelegate(delegate);
                    l = measure;
                }
                break;
            case CALIBRATION:
                CalibrationCacheLayer calibration = new CalibrationCacheLayer(format, w, h, paint, textPaint);
                calibration.setDelegate(delegate);
                l = calibration;
                break;
            case ERASER:
                l = new EraserCacheLayer(format, w, h, paint, history);
                break;
            case DRAW:
                l = new DrawCacheLayer(format, w, h, paint);
                break;
            case BITMAP:
                l = new BitmapCacheLayer(bitmapContainer, format, w, h);
                break;
            case PROTRACTOR_SHAPE:
                l = new ProtractorShapeCacheLayer(format, w, h, paint, textPaint);
                break;
            case TEXT:
                l = new TextCacheLayer(activity, wordPad, format, w, h, paint);
                break;
            default:
                break;
        }
        if (l == null) {
            return;
        }
        l.mClearRedo = () -> {
            history.getMRedoStack().clear();
            return Unit.INSTANCE;
        };
        l.mAddHistory = model -> {
            history.add(model);
            return Unit.INSTANCE;
        };
        layer = l;
        if (l instanceof CalibrationCacheLayer) {
            ((CalibrationCacheLayer) l).onCreate(history);
        } else if (l instanceof BitmapCacheLayer) {
            ((BitmapCacheLayer) l).onCreate(history);
            if (bitmapPending) {
                bitmapPending = false;
                ((BitmapCacheLayer) l).drawBitmap();
            }
        }
    }

    /** View pixels per board pixel. */
    private float scale() {
        if (historyBitmap == null || view.getWidth() <= 0) {
            return 1f;
        }
        return view.getWidth() / (float) historyBitmap.getWidth();
    }

    @Override
    public void onBoardSizeChanged(int width, int height) {
        if (historyBitmap != null || width <= 0 || height <= 0) {
            render();
            return;
        }
        historyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        history.setCanvas(new Canvas(historyBitmap));
        if (layer == null) {
            createLayer();
        }
        history.redrawCanvas();
    }

    @Override
    public void onBoardTouch(MotionEvent event) {
        if (eventHandler != null) {
            eventHandler.touchOnBoardViewEvent(event);
        }
        if (layer == null || (!multiTouch && event.getPointerCount() > 1)) {
            return;
        }
        layer.onTouchEvent(event, scale());
        render();
    }

    @Override
    public void onBoardSurfaceReady() {
        render();
    }

    /** Shows the history and the tool's gesture in progress on the board's surface. */
    private void render() {
        if (historyBitmap == null) {
            return;
        }
        SurfaceHolder holder = view.getHolder();
        Canvas canvas;
        try {
            canvas = holder.lockCanvas();
        } catch (RuntimeException e) {
            return;
        }
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        float s = scale();
        canvas.scale(s, s);
        canvas.drawBitmap(historyBitmap, 0, 0, null);
        if (layer != null) {
            canvas.drawBitmap(layer.getCacheBitmap(), 0, 0, null);
        }
        canvas.restore();
        holder.unlockCanvasAndPost(canvas);
    }
}
