/*
 * Shows the calibration entries held by the static CalibrationDataList and lets the user highlight
 * a row, mark it as the active entry, or, when editing is allowed, add, edit or delete entries. A
 * tap on a row only records its index in the adapter. The action buttons then act on that index,
 * and add and edit dismiss the dialog before handing off to the CalibrationClick callback. While
 * drawing the highlighted row, the adapter calls back through MyDelegate so the dialog can enable
 * or dim its edit and delete buttons. Between show and dismiss the dialog is subscribed on the
 * default EventBus and redraws the list when a matching message arrives.
 */
package com.talranex.measure;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranex.app.ETGlobal;
import com.rendaren.ipc.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalibrationDialog extends Dialog implements ETGlobal.MyDelegate{
    private ListView list;
    MyAdapter mMyAdapter;
    ImageButton editButton;
    ImageButton deleteButton;
    Context context;

    private ImageButton button;
    private View.OnClickListener onClickListener;
    float mStreamWidth, mStreamHeight;
    private boolean allowEdit;
    CalibrationClick click;
    private Handler uiHandler;


    public interface CalibrationClick {
        void addClibration();
        void edit(CalibrationDataList.CalibrationData data);
    }

    /**
     * allowEdit must be assigned before init runs, because init reads it to hide the add, edit and
     * delete buttons.
     */
    public CalibrationDialog(Context context, boolean allowEdit) {
        super(context, R.style.custom);
        this.context = context;
        this.allowEdit = allowEdit;
        init();
    }

    /**
     * allowEdit keeps its default of false here, so init hides the add, edit and delete buttons.
     */
    public CalibrationDialog(Context context, View.OnClickListener onClickListener) {
        super(context, R.style.custom);
        this.context = context;
        init();
    }

    /**
     * Unlike the other constructors, this one does not call init, so the views, adapter and
     * uiHandler stay unset.
     */
    public CalibrationDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void init() {
        // Created first so that refreshAdapter can post to the main thread when it is called from
        // another thread.
        uiHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.dialog_calibration);
        list = (ListView) findViewById(R.id.calibration_list);

        mMyAdapter = new MyAdapter(this);
        list.setAdapter(mMyAdapter);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Redrawing the list applies the gray highlight, and drawing that row calls
                // setEditButtonEnable with the entry's canDelete flag.
                mMyAdapter.setSelectedItem(i);
                mMyAdapter.notifyDataSetChanged();
            }
        });

        button = (ImageButton) findViewById(R.id.addCalibration);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss also unregisters from EventBus, so the callback runs with the dialog
                // already closed.
                dismiss();
                click.addClibration();
            }
        });

        findViewById(R.id.closeCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        editButton = (ImageButton) findViewById(R.id.editCalibration);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedItem is -1 until a row is tapped, so edit does nothing before that.
                if (mMyAdapter.selectedItem >= 0) {
                    dismiss();
                    click.edit(CalibrationDataList.itemOfIndex(mMyAdapter.selectedItem));
                }
            }
        });

        findViewById(R.id.selectCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMyAdapter.selectedItem >= 0) {
                    // The redraw moves the isSelected checkmark to match the list's new state.
                    CalibrationDataList.selectIndex(mMyAdapter.selectedItem);
                    mMyAdapter.notifyDataSetChanged();
                }
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteCalibration);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if (mMyAdapter.selectedItem >= 0) {
                        // selectedItem is reset after a delete and the edit and delete buttons are
                        // dimmed until another row is tapped.
                        CalibrationDataList.delete(mMyAdapter.selectedItem);
                        mMyAdapter.setSelectedItem(-1);
                        setEditButtonEnable(false);
                        mMyAdapter.notifyDataSetChanged();
                    }
                }catch(Exception e) { }
            }
        });

        if (!allowEdit) {
            // INVISIBLE rather than GONE, so the layout keeps the buttons' space.
            button.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }


    public void setIps(CalibrationClick click) {
        // Must be called before add or edit is pressed, since those handlers call click directly.
        this.click = click;
        mMyAdapter.notifyDataSetChanged();
    }


    public static void makeText(Context context, boolean allowEdit, CalibrationClick click,
                                float w, float h) {

        CalibrationDialog dialog = new CalibrationDialog(context, allowEdit);
        dialog.setIps(click);
        dialog.setCanceledOnTouchOutside(true);
        // Written after construction and before show, because the constructor takes no stream
        // size.
        dialog.mStreamWidth = w;
        dialog.mStreamHeight = h;
        dialog.show();
    }


    /**
     * Reads CalibrationDataList.data() on every call and keeps no copy, so a notifyDataSetChanged
     * picks up any change to the list.
     */
    public class MyAdapter extends BaseAdapter{
        private int selectedItem = -1;
        /**
         * Held weakly so the adapter does not keep the delegate alive.
         */
        WeakReference<ETGlobal.MyDelegate> mDelegate;

        public MyAdapter(ETGlobal.MyDelegate delegate) {
            mDelegate = new WeakReference<>(delegate);
        }

        @Override
        public int getCount() {
            return CalibrationDataList.data().size();
        }

        @Override
        public Object getItem(int i) {
            return CalibrationDataList.data().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Out-of-range positions get a blank or recycled row instead of an index error from
            // the list.
            if (position < 0 || position >= getCount()) {
                return view == null
                        ? LayoutInflater.from(context).inflate(R.layout.calibration_item, null) : view;
            }

            // Inflates a fresh row on every call and ignores the recycled view.
            View v = LayoutInflater.from(context).inflate(R.layout.calibration_item, null);
            CalibrationDataList.CalibrationData data =
                    (CalibrationDataList.CalibrationData) CalibrationDataList.data().get(position);

            ((TextView)v.findViewById(R.id.calibration_name)).setText(data.name);

            ((TextView)v.findViewById(R.id.calibration_length))
                    .setText(data.getFormatedLength());
            ((TextView)v.findViewById(R.id.calibration_unit))
                    .setText(data.unit);
            ((TextView)v.findViewById(R.id.calibration_pixels))
                    .setText(data.getFormatedPixel());

            ImageView selected = (ImageView)v.findViewById(R.id.calibration_selected);
            if (data.isSelected) {
                selected.setImageResource(R.drawable.user_selected);
                selected.setAlpha(1f);
            }else {
                selected.setAlpha(0f);
            }

            // Button state is refreshed only while the highlighted row is being drawn, so it
            // follows that entry on every redraw.
            if (position == selectedItem) {
                v.setBackgroundColor(Color.GRAY);
                if (mDelegate.get() != null) {
                    mDelegate.get().setEditButtonEnable(data.canDelete);
                }
            }else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            return v;
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }
    }

    @Override
    public void setEditButtonEnable(boolean enabled) {
        editButton.setEnabled(enabled);
        editButton.setAlpha(enabled ? 1f : 0.5f);
        // Delete also needs more than one entry. With a single entry whose canDelete is true, edit
        // is enabled but delete is dimmed to 0.5.
        boolean canDel = enabled && (CalibrationDataList.data().size() > 1);
        deleteButton.setEnabled(canDel);
        deleteButton.setAlpha(canDel ? 1f : 0.5f);
    }

    // makes the dialog visible
    @Override
    public void show() {
        super.show();
        // Checked first because EventBus throws if the same subscriber is registered twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Redraws so the rows reflect any change to the shared list made while the dialog was
        // hidden.
        refreshAdapter();
    }

    @Override
    public void dismiss() {
        // Unregistering here stops the EventBus from delivering events to a closed dialog.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.dismiss();
    }

    /**
     * MAIN mode delivers on the main thread, yet refreshAdapter still checks the thread for its
     * other callers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCalibrationStreamSizeUpdate(Message msg) {
        if (msg.what == 9021) {
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        if (mMyAdapter != null) {
            // notifyDataSetChanged has to run on the main thread, so calls from other threads are
            // posted through uiHandler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mMyAdapter.notifyDataSetChanged();
            }else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMyAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
