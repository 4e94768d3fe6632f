/*
 * Connects the drawing-board toolbar to a palette Controller and runs the calibration editor, the
 * font size and color popups and the image picker. The constructor builds the Controller from the
 * saved font color and starts it in DISABLE. initDrawButtons registers the toolbar buttons, and
 * onClick turns each button id into a Controller command. The CalibrationDialog calls back into
 * addClibration or edit, and the Controller calls back into the CalibrationDelegate methods for
 * pixel and length conversions. addCalibrationView must run before addClibration or edit, because
 * those dereference the panel fields with !!. updateStreamSize must supply positive sizes before a
 * calibration can be saved.
 */
package com.talranex.presenter

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.github.velvivex.palette.controller.Controller
import com.github.velvivex.palette.controller.WordPad
import com.github.velvivex.palette.factory.BoardFactory
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.BoardViewTouchEvent
import com.github.velvivex.palette.view.ShapeMeasure.CircleMeasureShape
import com.github.velvivex.palette.view.ShapeMeasure.LineMeasureShape
import com.github.velvivex.palette.view.ShapeMeasure.RectMeasureShape
import com.github.velvivex.palette.view.shape.ArrowLineShape
import com.github.velvivex.palette.view.shape.CircleShape
import com.github.velvivex.palette.view.shape.LineShape
import com.github.velvivex.palette.view.shape.OvalShape
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.tools.ETTool
import com.talranex.control.BaseActivity
import com.talranex.measure.CalibrationDataList
import com.talranex.measure.CalibrationDialog
import com.rendaren.ipc.R
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList

import me.drakeet.support.toast.ToastCompat

/**
 * Plays three roles at once: the click listener for the toolbar and the calibration pickers, the
 * callback target of CalibrationDialog, and the delegate the Controller asks for calibrated
 * lengths and areas.
 */
class DrawPresenter(ctx: Activity, touchEvent: BoardViewTouchEvent, mSave: SharedPreferences) : View.OnClickListener, CalibrationDialog.CalibrationClick, CalibrationDelegate {

    /**
     * Filled only by initDrawButtons, in registration order. isButtonSelected and
     * setDrawButtonSelected scan this list, so a button that is not added here can never show as
     * selected. It also holds back_top, which gets no click listener here.
     */
    private val mDrawButtons = ArrayList<ImageButton>()
    /**
     * Root of the inflated calibration panel. It stays null until addCalibrationView runs, and the
     * !! uses in addClibration and edit depend on that call having happened.
     */
    private var addCalibrationPopupView : View ?= null
    private var calibrationName : EditText ?= null
    private var calibrationLength : EditText ?= null
    private var calibrationUnit : TextView ?= null
    private var calibrationDecimal : TextView ?= null
    private var calibrationPixel : EditText ?= null
    /**
     * Decides what the OK button does. When null, OK creates and selects a new CalibrationData.
     * When non-null, OK overwrites that entry in place and saves the list.
     */
    private var editCalibration : CalibrationDataList.CalibrationData ?= null
    private var fontSizePopupWindow: PopupWindow? = null
    /**
     * Stream size supplied by updateStreamSize. It stays 0 until that call, and while either value
     * is 0 or less every calibration save is rejected.
     */
    private var mCurStreamWidth = 0f
    private var mCurStreamHeight = 0f
    /**
     * Passed unchanged to CalibrationDialog.makeText whenever the calibration button is tapped.
     */
    var allowEditCalibration = true
    /**
     * Weak reference to the activity. Every context.get() in this class may return null once the
     * activity is gone, which is why most uses go through ?. or let.
     */
    private var context: WeakReference<Activity>

    /**
     * Seeded from preferences in init and changed by the font size popup. onClick copies it into
     * each new WordPad.
     */
    var fontSize = 0
    var fontColor = 0
    /**
     * Created once in init. The tool branches of onClick dereference it with !!, so they assume
     * the factory returned a Controller.
     */
    private var controller: Controller ?= null
    /**
     * The WordPad returned by the latest drawText call. It is replaced each time the text tool is
     * armed.
     */
    private var mTextPad: WordPad ?= null

    init{
        this.context = WeakReference(ctx)
        val factory = BoardFactory.getFactory()
        // 读取上次选择的颜色
        fontSize = mSave.getInt("DrawTextFontSize", 52)
        // Values are read from the SharedPreferences passed in, with 52 and white as fallbacks.
        // The popups later write the same keys through the application's shared preferences.
        fontColor = mSave.getInt("DrawTextFontColor", Color.WHITE)

        controller=factory.getController(ctx)

        // Registers this presenter as the CalibrationDelegate. The Controller then asks it for
        // calibrated strings and stream pixels, and reports measured lengths through
        // calibrationPixelDidUpdate.
        controller?.setDelegate(this)
        controller?.setMultiTouch(false)
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth.toFloat())
        controller?.setEventHandler(touchEvent)
        // The board starts in DISABLE, so touches do nothing until a tool button arms a command.
        controller?.setCommand(Controller.Command.DISABLE)
    }

    /**
     * Inflates the calibration form, wires its buttons and fields, and attaches it hidden at the
     * top-left of parent. It only becomes visible through addClibration or edit.
     */
    fun addCalibrationView(parent : ViewGroup){
        val inflater = LayoutInflater.from(context.get())
        addCalibrationPopupView = inflater.inflate(R.layout.dialog_add_calibration, null)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        // Consume touches so they don't reach the drawing board below
        addCalibrationPopupView?.setOnTouchListener { _, _ -> true }
        // Cancel discards the calibration stroke and returns the board to DISABLE without touching
        // CalibrationDataList.
        addCalibrationPopupView?.findViewById<View>(R.id.add_calibration_cancel)?.setOnClickListener {
            addCalibrationPopupView?.visibility =View.GONE
            controller?.removeCalibrationPath()
            controller?.setCommand(Controller.Command.DISABLE)
        }
        // Validation runs in this order: all four fields non-empty, then the pixel value, then
        // length, stream size and the pixel ratio. Each failure shows a toast and returns early
        // with the panel still open. For example, pixel "0" triggers the pixel toast; pixel "120"
        // with length "50" and a 1920x1080 stream passes.
        addCalibrationPopupView?.findViewById<View>(R.id.add_calibration_ok)?.setOnClickListener {
            try{
                if(!TextUtils.isEmpty(calibrationName?.text) && !TextUtils.isEmpty(calibrationUnit?.text) &&
                        !TextUtils.isEmpty(calibrationLength?.text) && !TextUtils.isEmpty(calibrationPixel?.text)) {
                    // The pixel value is parsed and checked before length, so a bad pixel count
                    // gets its own message. Text such as "abc" throws NumberFormatException, which
                    // the catch below turns into the invalid_parameter toast.
                    val pixel = calibrationPixel?.text.toString().toFloat()
                    if (pixel.isInfinite() || pixel.isNaN() || pixel <= 0) {
                        Log.w("CalibrationDiag", "save rejected pixels=$pixel")
                        ToastCompat.makeText(context.get(), R.string.pixel_value_must_be_greater_than_0, 1).show()
                        return@setOnClickListener
                    }
                    val length = calibrationLength?.text.toString().toFloat()
                    // The ratio for a single screen pixel must be finite and positive, or later
                    // conversions through CalibrationDataList would produce nonsense. It is logged
                    // together with the other rejected values.
                    val streamPixelRatio = getStreamPixelFromScreenPixel(1f)
                    if (length.isInfinite() || length.isNaN() || length <= 0 ||
                        mCurStreamWidth.isInfinite() || mCurStreamWidth.isNaN() || mCurStreamWidth <= 0 ||
                        mCurStreamHeight.isInfinite() || mCurStreamHeight.isNaN() || mCurStreamHeight <= 0 ||
                        streamPixelRatio.isInfinite() || streamPixelRatio.isNaN() || streamPixelRatio <= 0
                    ) {
                        Log.w(
                            "CalibrationDiag",
                            "save rejected length=$length pixels=$pixel stream=${mCurStreamWidth}x$mCurStreamHeight pixelRatio=$streamPixelRatio"
                        )
                        ToastCompat.makeText(context.get(), R.string.invalid_parameter, 1).show()
                        return@setOnClickListener
                    }
                    if(editCalibration == null) {
                        // The decimal text comes from the decimal picker or the "0" set in
                        // addClibration. parseInt therefore gets one of those list entries. The
                        // current stream size and the list's maximum stream size are stored
                        // alongside the user values.
                        val c = CalibrationDataList.CalibrationData(calibrationName?.text.toString(),
                                calibrationUnit?.text.toString(),
                                length,
                                pixel,
                                false,
                                Integer.parseInt(calibrationDecimal?.text.toString()),
                                mCurStreamWidth, mCurStreamHeight,
                                CalibrationDataList.getMaxStreamWidth(), CalibrationDataList.getMaxStreamHeight())
                        // Entries created here are marked deletable.
                        c.canDelete = true
                        CalibrationDataList.add(c)
                        // Looks up where add placed the new entry and selects it only when the
                        // index is inside the list. If indexOf returns -1, nothing is selected.
                        val idx = CalibrationDataList.data().indexOf(c)
                        if (idx >= 0 && idx < CalibrationDataList.dataCount())
                            CalibrationDataList.selectIndex(idx)
                    }else {
                        // The edit path mutates the shared entry object directly. save() then
                        // persists the whole list. canDelete and the maximum stream size are left
                        // as they were.
                        editCalibration?.name = calibrationName?.text.toString()
                        editCalibration?.unit = calibrationUnit?.text.toString()
                        editCalibration?.length = length
                        editCalibration?.pixels = pixel
                        editCalibration?.decimalPlace = Integer.valueOf(calibrationDecimal?.text.toString())
                        editCalibration?.imageWidthPixel = mCurStreamWidth
                        editCalibration?.imageHeightPixel = mCurStreamHeight
                        CalibrationDataList.save()
                    }
                }else{
                    ToastCompat.makeText(context.get(), R.string.empty_parameter, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // Reached only after a successful add or edit: the calibration stroke is cleared,
                // drawing is disabled and the panel is hidden.
                controller?.removeCalibrationPath()
                controller?.setCommand(Controller.Command.DISABLE)
                addCalibrationPopupView?.visibility = View.GONE;
            }catch (e : NumberFormatException){
                Log.w("CalibrationDiag", "save rejected invalid numeric input", e)
                ToastCompat.makeText(context.get(), R.string.invalid_parameter, Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }catch (e : Exception){
                e.printStackTrace()
            }
        }

        // These casts require the panel to be inflated and to contain each id. The fields stay set
        // for the lifetime of the panel.
        calibrationName = addCalibrationPopupView?.findViewById<View>(R.id.calibration_name_text) as EditText
        calibrationUnit = addCalibrationPopupView?.findViewById<View>(R.id.calibration_unit_text) as TextView
        // Unit and decimal are not typed in. Tapping them reaches onClick, which opens
        // showUnitSelect or showDecimalSelect. Their paint flags are set to underline only.
        calibrationUnit?.paint?.flags = Paint.UNDERLINE_TEXT_FLAG
        calibrationUnit?.setOnClickListener(this)
        calibrationDecimal = addCalibrationPopupView?.findViewById<View>(R.id.calibration_decimal_text) as TextView
        calibrationDecimal?.paint?.flags = Paint.UNDERLINE_TEXT_FLAG
        calibrationDecimal?.setOnClickListener(this)
        calibrationLength = addCalibrationPopupView?.findViewById<View>(R.id.calibration_length_text) as EditText
        // For the editor action checked here, the length field drops focus and the soft keyboard
        // is hidden, and the action counts as handled. Other actions fall through to default
        // handling.
        calibrationLength?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == 6) {
                calibrationLength?.clearFocus()
                val imm = context.get()?.getSystemService("input_method") as android.view.inputmethod.InputMethodManager
                imm.hideSoftInputFromWindow(calibrationLength?.windowToken, 0)
                true
            } else {
                false
            }

        }
        // The pixel field can be typed in, and it is also overwritten by calibrationPixelDidUpdate
        // while the user draws on the board.
        calibrationPixel = addCalibrationPopupView?.findViewById<View>(R.id.calibration_pixeles_text) as EditText

        addCalibrationPopupView?.visibility = View.GONE
        params.topMargin = 0
        params.leftMargin = 0
        parent.addView(addCalibrationPopupView, params)
    }

    /**
     * Opens the form for a new calibration. Clearing editCalibration makes OK create an entry. The
     * default unit is micrometres and the default decimal place is 0. The CALIBRATION command lets
     * the user draw the reference stroke, using the current font color and the global line width.
     */
    override fun addClibration() {
        logCalibrationSession("add")
        editCalibration = null
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth.toFloat())
        controller?.setCommand(Controller.Command.CALIBRATION)
        calibrationName!!.setText("")
        calibrationLength!!.setText("")
        calibrationUnit!!.text = "\u00b5m"
        calibrationDecimal!!.text = "0"
        calibrationPixel!!.setText("")
        addCalibrationPopupView!!.visibility = View.VISIBLE
    }

    /**
     * Same setup as addClibration, but the form is prefilled from calibration. Keeping the object
     * in editCalibration makes OK update it instead of adding a new one.
     */
    override fun edit(calibration: CalibrationDataList.CalibrationData) {
        logCalibrationSession("edit")
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth.toFloat())
        controller?.setCommand(Controller.Command.CALIBRATION)
        editCalibration = calibration
        calibrationName!!.setText(editCalibration!!.name)
        calibrationLength!!.setText(editCalibration!!.formatedLength)
        calibrationUnit!!.text = editCalibration!!.unit
        calibrationDecimal!!.text = Integer.toString(editCalibration!!.decimalPlace)
        calibrationPixel!!.setText(editCalibration!!.formatedPixel)
        addCalibrationPopupView!!.visibility = View.VISIBLE
    }

    /**
     * Called by the Controller while the calibration stroke changes. The screen length is
     * converted to stream pixels through CalibrationDataList, then written into the pixel field
     * formatted with 0 as the precision argument. That way the saved value matches the stream
     * resolution, not the screen.
     */
    override fun calibrationPixelDidUpdate(pixelInScreen: Float) {
        val streamPixel = getStreamPixelFromScreenPixel(pixelInScreen)
        Log.i(
            "CalibrationDiag",
            "pixel update screenPixel=$pixelInScreen streamPixel=$streamPixel stream=${mCurStreamWidth}x$mCurStreamHeight activity=${context.get()?.javaClass?.simpleName}"
        )
        calibrationPixel!!.setText(ETGlobal.getFormatWidthString(streamPixel, 0))
    }

    /**
     * Diagnostic only. It logs the activity, the board view size, the global screen size, the
     * stream size and the pixel ratio when a calibration session starts.
     */
    private fun logCalibrationSession(action: String) {
        val screenView = getView()
        Log.i(
            "CalibrationDiag",
            "$action calibration activity=${context.get()?.javaClass?.simpleName} " +
                "view=${screenView?.width}x${screenView?.height} " +
                "globalScreen=${ETGlobal.W}x${ETGlobal.H} " +
                "stream=${mCurStreamWidth}x$mCurStreamHeight pixelRatio=${getStreamPixelFromScreenPixel(1.0f)}"
        )
    }

    /**
     * Most tool branches toggle. If the tapped button is already selected, isButtonSelected
     * deselects it and sets DISABLE, and nothing else runs. Otherwise the button is highlighted
     * and its command armed. For example, a first tap on draw_line selects LineShape under SHAPE,
     * and a second tap disables drawing. Calibration, photo and the picker fields do not toggle.
     */
    override fun onClick(v: View?) {
        val selected = v?.id
        com.hezb.hplayer.util.Log.i("draw", "click: $selected")
        when (selected) {
            // 绘图工具
            R.id.draw_select -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.setCommand(Controller.Command.SELECT)
                }
            }
            // 箭头
            R.id.draw_arrow -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    // The shape is handed to the Controller before the SHAPE command is set.
                    controller!!.drawShape(ArrowLineShape())
                    controller!!.setCommand(Controller.Command.SHAPE)
                }
            }
            // 标定
            R.id.draw_calibration -> {
                // Drawing is disabled before the dialog opens. The dialog gets this presenter as
                // its callback, so a choice there returns through addClibration or edit.
                controller!!.setCommand(Controller.Command.DISABLE)
                setDrawButtonSelected(selected)
                CalibrationDialog.makeText(context.get(), allowEditCalibration, this, mCurStreamWidth, mCurStreamHeight)
            }
            // 删除
            R.id.draw_delete -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    // Delete acts once on the current selection, then disables the board. The
                    // button stays highlighted until another tap.
                    controller!!.deleteSelected()
                    controller!!.setCommand(Controller.Command.DISABLE)
                }
            }
            // 橡皮擦
            R.id.draw_eraser -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.setCommand(Controller.Command.ERASER)
                }
            }
            // 绘画
            R.id.draw_freehand -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.setCommand(Controller.Command.DRAW)
                }
            }
            // 线条
            R.id.draw_line -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShape(LineShape())
                    controller!!.setCommand(Controller.Command.SHAPE)
                }
            }
            // 距离测量
            R.id.draw_line_measure -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShapeMeasure(LineMeasureShape())
                    controller!!.setCommand(Controller.Command.SHAPE_MEASURE)
                }
            }
            // 椭圆
            R.id.draw_oval -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShape(OvalShape())
                    controller!!.setCommand(Controller.Command.SHAPE)
                }
            }
            // 照片
            R.id.draw_photo -> {
                // The BITMAP command is set before the picker opens, even when the activity is
                // already gone and the branch returns. On API 33 and later the system photo picker
                // is tried first. If no app handles it, ACTION_OPEN_DOCUMENT is tried. Older
                // versions use ACTION_OPEN_DOCUMENT directly. The result comes back to the
                // activity under request code 9000.
                setDrawButtonSelected(selected)
                controller!!.setCommand(Controller.Command.BITMAP)
                val activity = context.get() ?: return
                val picker = Intent(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        MediaStore.ACTION_PICK_IMAGES
                    else
                        Intent.ACTION_OPEN_DOCUMENT
                ).setType("image/*")
                try {
                    activity.startActivityForResult(picker, 9000)
                } catch (e: ActivityNotFoundException) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            activity.startActivityForResult(
                                Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*"),
                                9000
                            )
                        } catch (e2: ActivityNotFoundException) {
                            com.hezb.hplayer.util.Log.e("DrawPresenter", "No system image picker available: $e2")
                        }
                    } else {
                        com.hezb.hplayer.util.Log.e("DrawPresenter", "No system image picker available: $e")
                    }
                }
            }
            // 量角器
            R.id.draw_protractor -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.setCommand(Controller.Command.PROTRACTOR_SHAPE)
                }
            }
            // 矩形距离
            R.id.draw_rect -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShapeMeasure(RectMeasureShape())
                    controller!!.setCommand(Controller.Command.SHAPE_MEASURE)
                }
            }
            // 爆炸图
            R.id.draw_rotate -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.setCommand(Controller.Command.EXPLODE)
                }
            }
            // 圆
            R.id.draw_round -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShape(CircleShape())
                    controller!!.setCommand(Controller.Command.SHAPE)
                }
            }
            // 圆测量
            R.id.draw_round_r -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    controller!!.drawShapeMeasure(CircleMeasureShape())
                    controller!!.setCommand(Controller.Command.SHAPE_MEASURE)
                }
            }
            // 文本
            R.id.draw_text -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    // Each text session gets a fresh WordPad, configured with a solid line, the
                    // saved font size and color, and the 黑体 normal font.
                    mTextPad = controller!!.drawText()
                    controller!!.setCommand(Controller.Command.TEXT)
                    mTextPad?.lineType = WordPad.LineType.SOLID
                    mTextPad?.fontSize = fontSize
                    mTextPad?.setFont(WordPad.Font.黑体, WordPad.FontType.NORMAL)
                    mTextPad?.fontColor= fontColor
                }
            }
            // 改变文本颜色
            R.id.draw_text_color -> {
                if (!isButtonSelected(selected)) {
                    setDrawButtonSelected(selected)
                    // The color button only opens the picker. The picker's dismiss listener clears
                    // the highlight afterwards.
                    touchOnFOntColor()
                }
            }
            // 字体大小
            R.id.draw_text_size -> {
                // Toggling for the size button happens inside touchOnFontSize, not here.
                touchOnFontSize(v, selected)
            }
            R.id.calibration_unit_text -> {
                showUnitSelect()
            }
            R.id.calibration_decimal_text -> {
                showDecimalSelect()
            }
        }


    }

    /**
     * Uses the selected calibration when there is one. Otherwise the raw pixel count is formatted,
     * so measurements show pixels until a calibration is selected.
     */
    override fun getRealLengthFormattedString(pixel: Float): String{
        val c = CalibrationDataList.selected()
        return c?.getRealLengthFormattedString(pixel) ?: ETGlobal.getFormatWidthString(pixel)
    }

    override fun getRealRectAreaFormattedString(widthPixelsInScreen: Float, heightPixelsInScreen: Float) : String {
        val c = CalibrationDataList.selected()
        // Without a calibration the fallback is the raw pixel product. For example, 10 by 20
        // screen pixels is formatted as 200.
        return c?.getRealRectAreaFormattedString(widthPixelsInScreen, heightPixelsInScreen) ?: ETGlobal.getFormatWidthString(widthPixelsInScreen * heightPixelsInScreen)
    }

    override fun getRealCircleAreaFormattedString(radiusPixelsInScreen: Float) : String {
        val c = CalibrationDataList.selected()
        // The uncalibrated fallback is pi times radius squared in pixels. A radius of
        // 10 is formatted as about 314.
        return c?.getRealCircleAreaFormattedString(radiusPixelsInScreen) ?: ETGlobal.getFormatWidthString(Math.PI.toFloat()*radiusPixelsInScreen*radiusPixelsInScreen)
    }

    /**
     * All screen-to-stream conversions go through CalibrationDataList. Both the OK validation and
     * calibrationPixelDidUpdate rely on it.
     */
    override fun getStreamPixelFromScreenPixel(screenPixel: Float): Float {
        return CalibrationDataList.getStreamPixelFromScreenPixel(screenPixel)
    }



    /**
     * Returns an empty string once the activity is gone, so callers always get a non-null value.
     */
    override fun getString(res: Int): String {
        return context.get()?.getString(res) ?: ""
    }


    /**
     * The picker opens on the current fontColor and closes itself after a choice. A chosen color
     * is stored, persisted and applied to the board with setStrokeColorAndUpdate. The rest only
     * logs the color.
     */
    private fun touchOnFOntColor() {
        val colorPicker = ColorPicker(context.get())
        colorPicker.enableAutoClose() // Enable auto-dismiss for the dialog


        colorPicker.setColor(fontColor)
        colorPicker.setCallback(object : ColorPickerCallback {
            override fun onColorChosen(selectedColor: Int) {
                fontColor = selectedColor
                KoPaApplication.getAppContext().sharePreference.edit().putInt("DrawTextFontColor", fontColor).apply()
                controller?.setStrokeColorAndUpdate(selectedColor)

                com.hezb.hplayer.util.Log.d("Alpha", Integer.toString(Color.alpha(selectedColor)))
                com.hezb.hplayer.util.Log.d("Red", Integer.toString(Color.red(selectedColor)))
                com.hezb.hplayer.util.Log.d("Green", Integer.toString(Color.green(selectedColor)))
                com.hezb.hplayer.util.Log.d("Blue", Integer.toString(Color.blue(selectedColor)))

                com.hezb.hplayer.util.Log.d("Pure Hex", Integer.toHexString(selectedColor))

                // Print it with a leading zero
                var sb = String.format("#%06X", 0xFFFFFF and selectedColor)
                com.hezb.hplayer.util.Log.d("#Hex no alpha", sb)

                // Print it with the alpha channel included
                sb = String.format("#%08X", -0x1 and selectedColor)
                com.hezb.hplayer.util.Log.d("#Hex with alpha", sb)
            }
        })





        // Resets the button selection when the dialog closes
        colorPicker.setOnDismissListener(object : DialogInterface.OnDismissListener {
            // Runs on every dismissal, with or without a chosen color. It clears all highlights
            // and returns the board to DISABLE.
            override fun onDismiss(arg0: DialogInterface?) {
                setDrawButtonSelected(-1)
                controller?.setCommand(Controller.Command.DISABLE)
            }
        })


        colorPicker.show()
    }

    /**
     * A second tap on an already selected size button only deselects it and leaves the popup
     * closed.
     */
    private fun touchOnFontSize(v: View?, selected: Int) {
        if (!isButtonSelected(selected)) {
            setDrawButtonSelected(selected)
            showFontSizePopup(v)
        }
    }



    /**
     * Any earlier size popup is dismissed first, so only one exists at a time. The decrement
     * button, the increment button and the seek bar each update fontSize, the label, the
     * Controller and the stored preference.
     */
    private fun showFontSizePopup(v: View?) {
        // Dismiss the previous popup window if it exists
        fontSizePopupWindow?.dismiss()
        fontSizePopupWindow = null

        // Inflate the layout for the popup window
        val popupView = context.get()?.layoutInflater?.inflate(R.layout.dialog_font_size, null, false)

        // Create the popup window
        fontSizePopupWindow = PopupWindow(
                popupView, // View
                ETTool.dip2px(context.get(), 200f), // Width in pixels
                ETTool.dip2px(context.get(), 80f), // Height in pixels
                true // Focusable
        )

        // Initialize font size controls
        val fontSizeSeekBar = popupView?.findViewById<SeekBar>(R.id.fontSizeSeekBar)
        val fontSizeTextView = popupView?.findViewById<TextView>(R.id.fontSizeTextView)
        val fontSizeDecrement = popupView?.findViewById<View>(R.id.fontSizeDecrement)
        val fontSizeIncrement = popupView?.findViewById<View>(R.id.fontSizeIncrement)

        // Set up click listener for decrement button
        fontSizeDecrement?.setOnClickListener {
            // The size does not go below zero, and no upper bound is applied here. Setting the seek bar's progress afterwards
            // may fire onProgressChanged when the value changes, and that repeats the same update.
            if (fontSize <= 0) return@setOnClickListener
            fontSize--
            fontSizeSeekBar?.progress = fontSize
            fontSizeTextView?.text = fontSize.toString()
            controller!!.updateFontSize(fontSize)
            KoPaApplication.getAppContext().sharePreference.edit().putInt("DrawTextFontSize", fontSize).apply()
        }

        // Set up click listener for increment button
        fontSizeIncrement?.setOnClickListener {
            fontSize++
            fontSizeSeekBar?.progress = fontSize
            fontSizeTextView?.text = fontSize.toString()
            controller!!.updateFontSize(fontSize)
            KoPaApplication.getAppContext().sharePreference.edit().putInt("DrawTextFontSize", fontSize).apply()
        }
        // Set up the SeekBar
        fontSizeSeekBar?.progress = fontSize
        fontSizeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seek bar progress is taken directly as the font size. For example, progress 40
                // sets fontSize to 40 and stores 40.
                fontSize = progress
                fontSizeTextView?.text = fontSize.toString()
                controller!!.updateFontSize(fontSize)
                KoPaApplication.getAppContext().sharePreference.edit().putInt("DrawTextFontSize", fontSize).apply()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Set up TextView to display current font size
        fontSizeTextView?.text = fontSize.toString()

        // Dismiss listener to handle post-dismiss actions
        fontSizePopupWindow?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            // Closing the popup by any route, including an outside touch, clears the highlight and
            // disables the board.
            override fun onDismiss() {
                setDrawButtonSelected(-1)
                controller?.setCommand(Controller.Command.DISABLE)
            }
        })

        // Set the background of the popup window
        context.get()?.let {
            fontSizePopupWindow?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(it, com.hezb.hplayer.R.color.gray))
            )
        }

        // Allow dismissing the popup by touching outside
        fontSizePopupWindow?.isOutsideTouchable = true

        // Show the popup window
        fontSizePopupWindow?.showAtLocation(
                v, // Anchor view
                android.view.Gravity.TOP, // Align to top
                0, // X offset
                ETTool.dip2px(context.get(), 50f) // Y offset
        )
    }

    /**
     * Has side effects despite its name. When the id matches a button that is already selected, it
     * deselects the button and sets DISABLE before returning true. onClick relies on this for
     * toggling.
     */
    private fun isButtonSelected(selected: Int): Boolean {
        for (i in mDrawButtons) {
            if (i.id == selected && i.isSelected) {
                controller!!.setCommand(Controller.Command.DISABLE)
                i.isSelected = false
                return true
            }
        }
        return false
    }

    // 绘图控制按钮被选中
    private fun setDrawButtonSelected(selected: Int) {
        for (i in mDrawButtons) {
            i.isSelected = i.id == selected
        }
    }

    /**
     * The chosen unit string goes straight into the form field. Nothing is saved until OK is
     * pressed.
     */
    private fun showUnitSelect(){
        val builder = AlertDialog.Builder(context.get(), android.R.style.Theme_Holo_Light_Dialog)
        builder.setTitle(R.string.str_select_unit)

        val units = arrayOf("cm", "mm", "\u00b5m", "nm", "inch")
        builder.setItems(units) { _, which -> calibrationUnit?.text = units[which] }

        val alertDialog = builder.create()
        val window = alertDialog.window
        // Assumes create() produced a window. The transparent background lets the Holo dialog
        // theme draw the list without a frame.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.show()
    }

    /**
     * The list comes from CalibrationData. The chosen entry must parse as an integer when OK runs,
     * or the NumberFormatException path shows invalid_parameter.
     */
    private fun showDecimalSelect(){

        val builder = AlertDialog.Builder(context.get(), android.R.style.Theme_Holo_Light_Dialog)
        builder.setTitle(R.string.str_select_decimal)
        val units = CalibrationDataList.CalibrationData.getDecimalList()
        builder.setItems(units
        ) { dialog, which ->
            calibrationDecimal?.text = units[which]
        }

        val alertDialog = builder.create()
        val window = alertDialog.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.show()
    }

    /**
     * Takes the Intent returned by the image picker. Nothing happens when data, its URI or the
     * activity is missing, or when the activity is finishing or destroyed.
     */
    fun selectBitmap(data: Intent?) {
        if (data == null) return

        val activity = context.get()
        // Check state if correctly specified
        if (activity != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                val selectedImage = data.data
                if (selectedImage != null) {
                    try {
                        // Decodes the whole image through the content resolver. An IOException is
                        // only printed and nothing is drawn.
                        val bitmap =
                            MediaStore.Images.Media.getBitmap(activity.contentResolver, selectedImage)
                        if (bitmap != null) {
                            controller?.drawBitmap(bitmap)
                            controller?.setCommand(Controller.Command.BITMAP)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * Returns null when there is no Controller.
     */
    fun toPicture(): Bitmap? {
        return controller?.toPicture()
    }

    /**
     * Hides the form without clearing the calibration stroke or changing the command, unlike the
     * Cancel button.
     */
    fun hideAddCalibration() {
        addCalibrationPopupView?.visibility = View.GONE
    }

    fun redraw() {
        controller?.redraw()
    }

    /**
     * Redraws right away so existing strokes reflect the new width.
     */
    fun setStrokeWidth(width: Float) {
        controller?.setStrokeWidth(width)
        controller?.redraw()
    }

    companion object {
        /**
         * Picks the toolbar layout from ETGlobal.W divided by ETGlobal.D. Above 1240 the linear
         * layout is used, otherwise the scrolling one. For example, 2560 divided by 2 gives 1280
         * and picks the linear layout.
         */
        fun contentView(context: Context): View {
            val contentView: View
            if(ETGlobal.W / ETGlobal.D > 1240){
                contentView = LayoutInflater.from(context).inflate(R.layout.layout_linear_drawing_buttons,null)
            }else{
                contentView = LayoutInflater.from(context).inflate(R.layout.layout_scrollview_drawing_buttons,null)
            }
            return contentView
        }
    }

    /**
     * Each button id must exist in parent. Every button found is made focusable, added to
     * mDrawButtons and resized, and most get this presenter as their click listener. The
     * registration order is the order the selection helpers scan.
     */
    fun initDrawButtons(parent: ViewGroup) {

        parent.findViewById<ImageButton>(R.id.draw_select).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)

        }

        // 箭头
        parent.findViewById<ImageButton>(R.id.draw_arrow).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 退出
        parent.findViewById<ImageButton>(R.id.back_top).let { button ->
            prepareButtonForFocus(button)
            // back_top is tracked for highlighting and sizing, but no click listener is set here.
            mDrawButtons.add(button)
            setDrawButtonSize(button)
        }

        // 标尺
        parent.findViewById<ImageButton>(R.id.draw_calibration).let { button ->

            button.alpha = 0.5f
            button.isEnabled = false


            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 删除
        parent.findViewById<ImageButton>(R.id.draw_delete).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 橡皮擦
        parent.findViewById<ImageButton>(R.id.draw_eraser).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 绘画
        parent.findViewById<ImageButton>(R.id.draw_freehand).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 线条
        parent.findViewById<ImageButton>(R.id.draw_line).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 距离测量
        parent.findViewById<ImageButton>(R.id.draw_line_measure).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 椭圆
        parent.findViewById<ImageButton>(R.id.draw_oval).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 照片
        parent.findViewById<ImageButton>(R.id.draw_photo).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

        // 量角器
        parent.findViewById<ImageButton>(R.id.draw_protractor).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 矩形距离测量
        parent.findViewById<ImageButton>(R.id.draw_rect).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }




        // 爆炸图
        parent.findViewById<ImageButton>(R.id.draw_rotate).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 正圆
        parent.findViewById<ImageButton>(R.id.draw_round).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 半径
        parent.findViewById<ImageButton>(R.id.draw_round_r).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 绘制文字
        parent.findViewById<ImageButton>(R.id.draw_text).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 字体颜色
        parent.findViewById<ImageButton>(R.id.draw_text_color).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }


        // 字体大小
        parent.findViewById<ImageButton>(R.id.draw_text_size).let { button ->
            prepareButtonForFocus(button)
            mDrawButtons.add(button)
            button.setOnClickListener(this)
            setDrawButtonSize(button)
        }

    }

    /**
     * Buttons can take focus from keys or a D-pad, but a touch does not move focus. A single tap
     * therefore fires the click.
     */
    private fun prepareButtonForFocus(button: ImageButton) {
        button.isFocusable = true
        button.isFocusableInTouchMode = false
    }

    // draw_select, draw_arrow, back_top, draw_calibration, draw_delete, draw_eraser, draw_freehand, draw_line, draw_line_measure, draw_oval, draw_photo, draw_protractor, draw_rect, draw_rotate, draw_round, draw_round_r, draw_text, draw_text_color, draw_text_size
    fun setDrawButtonSize(button: ImageButton) {
        //setting the width and height of buttons
        var buttonWidthDP = 0f;
        var buttonHeightDP = 0f;
        buttonWidthDP = if(BaseActivity.isTablet(context.get())) 45f else 35f;
        buttonHeightDP = if(BaseActivity.isTablet(context.get())) 33f else 25f;
        val buttonWidth = (buttonWidthDP * (context.get()?.resources?.displayMetrics?.density ?: 0f)).toInt()
        val buttonHeight = (buttonHeightDP * (context.get()?.resources?.displayMetrics?.density ?: 0f)).toInt()
        com.hezb.hplayer.util.Log.i(
            "DrawView",
            "buttonWidth: $buttonWidth, buttonHeight: $buttonHeight buttonWidthDP: $buttonWidthDP buttonHeightDP: $buttonHeightDP ${context.get()?.resources?.displayMetrics?.density}"
        )
        // Requires the button's existing layout params to be MarginLayoutParams. On tablets the
        // left margin is set to 15 raw pixels. Elsewhere the margin is kept.
        button.layoutParams = (button.layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = buttonWidth
            height = buttonHeight
            leftMargin = if(BaseActivity.isTablet(context.get())) 15 else leftMargin
        };
    }

    /**
     * Also true when there is no Controller, since only a DISABLE command returns true and a null
     * Controller compares as not equal. Wait: a null Controller yields null, which is not DISABLE,
     * so this returns false in that case.
     */
    fun isDisableCOMMAND(): Boolean {
        return controller?.getCommand() == Controller.Command.DISABLE
    }

    /**
     * Stores the stream size used by the calibration dialog and by OK validation. Values of 0 or
     * less make every save fail.
     */
    fun updateStreamSize(w: Float, h: Float) {
        Log.i(
            "CalibrationDiag",
            "presenter updateStreamSize old=${mCurStreamWidth}x$mCurStreamHeight new=${w}x$h activity=${context.get()?.javaClass?.simpleName}"
        )
        mCurStreamWidth = w
        mCurStreamHeight = h
    }

    /**
     * Returns the Controller's board SurfaceView, or null without a Controller.
     * logCalibrationSession reads its size.
     */
    fun getView(): SurfaceView? {
        return controller?.getView()
    }
}
