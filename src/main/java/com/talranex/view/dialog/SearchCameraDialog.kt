/*
 * Dialog that lists the cameras found by CameraSearcher and hands the tapped one back through
 * OnOk. It is its own LifecycleOwner: init builds the LifecycleRegistry, and onCreate and onStart
 * advance it so LiveData observed in registerToSearcher delivers only once the dialog is shown.
 * Each list update stores the cameras in ips and posts a CameraListRefresh to the ListView, which
 * refreshes the hint, the rows and the selection. selectedName links the parts: ensureSelection
 * sets it, onItemSelected moves it, and MyAdapter highlights the matching row.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer

import com.hezb.hplayer.util.Log
import com.talranex.common.camera.CameraSearcher
import com.rendaren.ipc.R

import org.jetbrains.anko.onClick

class SearchCameraDialog : Dialog, LifecycleOwner
{
    // Created in init, which only the Context-only constructor calls. With the other constructors
    // this field, list, tv and btnSwitchCamera are never set, so lifecycle and setIps depend on
    // that constructor.
    private lateinit var lifecycleRegistry: LifecycleRegistry
    private var onOk:OnOk? = null
    private var observesSearcher = false
    private var list:ListView? = null
    var tv:TextView? = null
    lateinit var btnSwitchCamera:ImageView
    // Current camera list, read by the adapter, the click handler and CameraListRefresh. It is
    // replaced by setIps or by each LiveData update.
    internal var ips:List<CameraSearcher.Camera>? = null
    var lastUpdateTime = 0L

    constructor(context: Context) : super(context, R.style.custom) {
        init()
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    constructor(context: Context, theme: Int) : super(context, theme)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SearchCameraDialog", "onCreate")
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
        lifecycleRegistry.markState(Lifecycle.State.STARTED)
        if (observesSearcher) {
            CameraSearcher.cameraListLiveData.removeObservers(this)
            registerToSearcher()
        }
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        CameraSearcher.cameraListLiveData.removeObservers(this)
    }

    fun init()
    {
        // The layout must be inflated before the findViewById calls below.
        setContentView(R.layout.dialog_camera_list)
        lifecycleRegistry = LifecycleRegistry(this)
        list = findViewById<View>(R.id.list) as ListView
        tv = findViewById<View>(R.id.hint) as TextView
        btnSwitchCamera = findViewById<View>(R.id.btn_switch_camera) as ImageView
        // Shows the searching hint; results come back only through the LiveData observed in
        // registerToSearcher.
        btnSwitchCamera.onClick {
            tv?.setText(R.string.searching)
            CameraSearcher.refresh()
        }
        mMyAdapter = MyAdapter()
        list!!.setAdapter(mMyAdapter)
        list!!.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        list!!.isFocusable = true
        list!!.isFocusableInTouchMode = false
        val selector = ContextCompat.getDrawable(context, R.drawable.list_item_camera_selector)
        if(selector!= null)
            list!!.selector = selector
        list!!.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(onOk!= null) {
                    // Passes the tapped camera, or null when ips is null, and the dialog closes
                    // whether or not a callback is set.
                    onOk!!.onOk(ips?.get(position))
                }
                dismiss()
            }
        })

        list!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // D-pad or keyboard selection moves selectedName, and the redraw makes getView
                // highlight the new row.
                selectedName = ips?.getOrNull(position)?.cameraName
                mMyAdapter?.notifyDataSetChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Posted so focus is requested after layout, letting selection keys reach the list when
        // the dialog opens.
        list!!.post (object :Runnable{
            override fun run() {
                list!!.requestFocus()
            }
        })
    }

    fun registerToSearcher()
    {
        // Observed with this dialog as owner, so updates arrive only while the registry is at
        // least STARTED. Each update is applied on the list's UI queue.
        observesSearcher = true
        CameraSearcher.cameraListLiveData.observe(this, Observer { cameras ->
            ips = cameras
            list?.post(CameraListRefresh(this))
        })
    }
    companion object {

        /**
         * Builds, fills and shows a dialog in one call. With showRefreshButton false the searcher
         * is not observed and the button and hint are hidden, so the list stays as passed. The
         * hint becomes no_camera for a null or empty list; otherwise it is the given hint,
         * replacing the found_cameras text set in setIps.
         */
        fun makeText(mcontext: Context, hint: String?, selectedName:String?, ips: List<CameraSearcher.Camera>?, showRefreshButton:Boolean = true, cancelOnOutside:Boolean, onOk: OnOk?) {
            val dialog = SearchCameraDialog(mcontext)
            // Assigned before setIps, so ensureSelection there selects the matching camera; the
            // row highlight follows this value.
            dialog.selectedName = selectedName
            dialog.setIps(ips, onOk)
            dialog.setCanceledOnTouchOutside(cancelOnOutside)
            if(showRefreshButton) {
                dialog.registerToSearcher()
            }
            else {
                dialog.btnSwitchCamera.visibility = View.GONE
                dialog.tv?.visibility = View.GONE

            }
            if(ips!= null&&ips.isNotEmpty()) {
                dialog.setHint(hint)
            }
            else
            {
                dialog.setHint(mcontext.resources.getString(R.string.no_camera))
            }
            dialog.show()
        }

        /**
         * Short form: no hint, refresh button shown with the searcher observed, and the dialog
         * cancels on an outside touch.
         */
        fun makeText(mcontext: Context, selected:String?, ips: List<CameraSearcher.Camera>?, onOk: OnOk?) {
            makeText(mcontext, null, selected, ips, true, true, onOk)
        }

    }

    var selectedName:String? = null

    interface OnOk{
        fun onOk(ip: CameraSearcher.Camera?)
    }

    var mMyAdapter:MyAdapter? = null

    fun setIps(ips: List<CameraSearcher.Camera>?, onOk: OnOk?) {
        this.onOk = onOk
        this.ips = ips
        mMyAdapter!!.notifyDataSetChanged()
        if(ips!= null &&ips.isNotEmpty()) {

            if(tv!= null)
            {
                // The count is passed as a string, so three cameras format found_cameras with "3".
                tv!!.text = "${context.getString(R.string.found_cameras, this.ips?.size?.toString())}"
            }
            ensureSelection()
        }
    }

    fun setHint(text: String?) {
        tv!!.setText(text)
    }

    inner class MyAdapter : BaseAdapter() {
        override fun getCount(): Int {
            if(ips== null)
            {
                Log.i("SearchCameraDialog", "getCount:0")

                return 0
            }
            else
            {
                Log.i("SearchCameraDialog", "getCount:${ips!!.size}")
                return ips!!.size
            }
        }

        /**
         * Placeholder values; rows are read from ips by position instead.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertViewArg: View?, arg2: ViewGroup): View? {
            Log.i("SearchCameraDialog", "getView")
            var convertView = convertViewArg
            if(convertView== null)
            {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null)
            }
            val tv = convertView?.findViewById<View>(android.R.id.text1) as? TextView
            tv?.text = ips?.get(position)?.cameraName
            // A row is highlighted only when selectedName and its cameraName are both non-null and
            // equal. selectedName "CamA" highlights every row named "CamA", duplicates included.
            val isSelected =  if(selectedName== null||ips?.get(position)?.cameraName== null) false
                               else selectedName?.contentEquals(ips!![position].cameraName)?:false

            convertView?.setBackgroundResource(R.drawable.list_item_camera_selector)
            // The activated state drives the selector drawable, and the text colour switches with
            // it.
            convertView?.isActivated = isSelected
            tv?.setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.theme_very_dark_kopa else android.R.color.black))
            return convertView
        }
    }

    // Keeps selectedName on a camera in ips: the first one with a matching name, otherwise index
    // 0. For names A, B, C with selectedName "B" it selects index 1; with "Z" it falls back to A.
    // A null or empty list changes nothing. setSelection is posted so it runs after the adapter
    // change is laid out.
    fun ensureSelection() {
        val data = ips
        if (data == null || data.isEmpty()) {
            return
        }

        var targetIndex = data.indexOfFirst { it.cameraName == selectedName }
        if (targetIndex < 0) {
            targetIndex = 0
        }

        selectedName = data[targetIndex].cameraName
        list?.post {
            list?.setSelection(targetIndex)
            list?.requestFocus()
        }
    }

    fun getOnOk(): OnOk? {
        return this.onOk
    }

    fun setOnOk(value: OnOk?) {
        this.onOk = value
    }

    // Reading this before init has run throws, because lifecycleRegistry is lateinit.
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

}
