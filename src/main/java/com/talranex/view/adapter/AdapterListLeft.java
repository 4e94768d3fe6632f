/*
 * Binds a list of LeftSetting entries to rows that each show a name, an editable value, a unit, a
 * slider with minus and plus buttons, and an optional checkbox. getView copies a setting's fields
 * into a per-row ViewHolder. That holder is the listener for every widget in its row: it writes
 * user changes back into the shared LeftSetting, then passes the row index to the hosting
 * UcamActivity. The holder touched last is kept in mActiveViewHolder, so plusActive and
 * minusActive can step it from outside the list. Text entry runs as a draft: focus starts it, Done
 * commits a parsed number, and losing focus restores the starting text.
 */
package com.talranex.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hezb.hplayer.util.Log;
import com.talranex.control.UcamActivity;
import com.talranex.model.HttpProtocol;
import com.talranex.model.SyshttpModel;
import com.talranex.model.data.LeftSetting;
import com.talranex.view.KopaSeekbar;
import com.rendaren.ipc.R;

import java.util.List;

public class AdapterListLeft extends BaseAdapter {
    private Context mContext;
    private SparseArray<View> mViews = new SparseArray<View>();
    private LayoutInflater mInflater;
    private SyshttpModel mSyshttpModel = null;
    private ListView mListView = null;
    private int mSavedFirstVisiblePosition = -1;
    private int mSavedTopOffset = 0;

    /**
     * Holder of the row the user last pressed, dragged or clicked. plusActive and minusActive act
     * on it, and only clearActive resets it to null.
     */
    ViewHolder mActiveViewHolder = null;
    /**
     * The list passed to the constructor is held directly, so value changes made through a row
     * land in the caller's LeftSetting objects.
     */
    private List<LeftSetting> mItems;
    /**
     * When false, the next getView disables every row's slider controls and checkbox, whatever
     * each setting's own flag says.
     */
    public boolean mIsSliderEnable = true;

    /**
     * The context must be a UcamActivity, because row listeners cast it to that type to send
     * values and show messages.
     */
    public AdapterListLeft(Context context, SyshttpModel model,
            List<LeftSetting> mItems) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSyshttpModel = model;
        this.mItems = mItems;
    }

    /**
     * Optional. When it is set, text updates save and restore the list's scroll position; when it
     * is null they just set the text.
     */
    public void setListView(ListView listView) {
        mListView = listView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Positions double as ids, so ids change whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i("UI_REFRESH_DEBUG",
                "AdapterListLeft.getView() called - position: " + position
                        + ", convertView is null: " + (convertView == null));

        ViewHolder mLocalViewHolder;

        // First use of this row view: find the child views once and keep them in a holder stored
        // as the view's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_left_list_item,
                    null);
            mLocalViewHolder = new ViewHolder();
            mLocalViewHolder.mTextName = (TextView) convertView
                    .findViewById(R.id.layout_left_list_item_text_name);
            mLocalViewHolder.mTextEdit = (EditText) convertView
                    .findViewById(R.id.layout_left_list_item_edit);
            mLocalViewHolder.mTextUnit = (TextView) convertView
                    .findViewById(R.id.layout_left_list_item_unit);
            mLocalViewHolder.mSeekBarValue = (KopaSeekbar) convertView
                    .findViewById(R.id.layout_left_list_item_seek_value);
            mLocalViewHolder.mCheckBox = (CheckBox) convertView
                    .findViewById(R.id.layout_left_list_item_check);
            convertView.setTag(mLocalViewHolder);

            mLocalViewHolder.mMinusButton = (Button) convertView
                    .findViewById(R.id.layout_left_list_item_seek_minus);
            mLocalViewHolder.mPlusButton = (Button) convertView
                    .findViewById(R.id.layout_left_list_item_seek_plus);
            mLocalViewHolder.mSeekBarParent = convertView
                    .findViewById(R.id.layout_left_list_item_seek_parent);
        } else {
            mLocalViewHolder = (ViewHolder) convertView.getTag();
        }
        LeftSetting set = mItems.get(position);
        // Snapshot the setting into the holder. The holder's copies drive layout and step
        // arithmetic, while user edits are written back through mSet.
        mLocalViewHolder.mCurrentValue = set.mCurrentValue;

        mLocalViewHolder.mSet = set;
        mLocalViewHolder.mIndex = position;
        mLocalViewHolder.mStep = set.mStep;
        mLocalViewHolder.mMinValue = set.mMinValue;

        mLocalViewHolder.mName = set.mName;
        mLocalViewHolder.mUnit = set.unit;
        // Signed-chroma settings additionally allow a minus sign in the editor's numeric keyboard.
        mLocalViewHolder.mInputType = set.inputType
                | (set.isSignedChroma() ? InputType.TYPE_NUMBER_FLAG_SIGNED
                        : 0);

        mLocalViewHolder.mKey = set.mKey;
        mLocalViewHolder.mIsChecked = set.mIsChecked;
        mLocalViewHolder.mIsHide = set.mIsHideCheckBox;

        mLocalViewHolder.mCanEdit = set.mCanEdit;
        mLocalViewHolder.mMaxValue = set.mMaxValue;
        mLocalViewHolder.mIsSeekbarEnable = set.mIsSeekbarEnable;
        mLocalViewHolder.mDefaultValue = set.mDefaultValue;
        mLocalViewHolder.mStep = Math.max(1, mLocalViewHolder.mStep);
        // Slider positions count steps above the minimum. With min -10, max 10 and step 1, max
        // becomes 20, and a current value of 3 gives progress 13. The max is left unchanged when
        // the range is empty.
        if (mLocalViewHolder.mMaxValue > mLocalViewHolder.mMinValue)
            mLocalViewHolder.mSeekBarValue
                    .setMax((mLocalViewHolder.mMaxValue - mLocalViewHolder.mMinValue)
                            / mLocalViewHolder.mStep);
        // A current value below the minimum leaves the progress as it was.
        if (mLocalViewHolder.mCurrentValue >= mLocalViewHolder.mMinValue)
            mLocalViewHolder.mSeekBarValue
                    .setProgress((mLocalViewHolder.mCurrentValue - mLocalViewHolder.mMinValue)
                            / mLocalViewHolder.mStep);
        mLocalViewHolder.mTextName.setTextColor(set.mTextColor);

        // TYPE_NULL makes a non-editable setting's field accept no keyboard input.
        mLocalViewHolder.mTextEdit
                .setInputType(mLocalViewHolder.mCanEdit ? mLocalViewHolder.mInputType
                        : InputType.TYPE_NULL);
        mLocalViewHolder.updateTextName(set.getShowName(mContext));
        // The slider, buttons and editor are enabled only when both the setting and the
        // adapter-wide flag allow it.
        mLocalViewHolder.setSliderEnableUI(mLocalViewHolder.mIsSeekbarEnable
                && mIsSliderEnable);

        // A checked box means the automatic mode is on, so the manual controls are greyed out even
        // when the slider would otherwise be enabled.
        if (!mLocalViewHolder.mIsHide) {
            mLocalViewHolder.mCheckBox.setEnabled(mIsSliderEnable);
            mLocalViewHolder.mCheckBox.setVisibility(View.VISIBLE);

            if (mLocalViewHolder.mIsChecked) {
                mLocalViewHolder.setSliderEnableUI(false);
                mLocalViewHolder.mPlusButton.setEnabled(false);
                mLocalViewHolder.mMinusButton.setEnabled(false);
            }
            mLocalViewHolder.mCheckBox.setChecked(mItems.get(position).mIsChecked);

        } else {
            mLocalViewHolder.mCheckBox.setVisibility(View.GONE);
        }

        // These on/off settings show only their name and checkbox. The slider row is hidden, and
        // the label gets the plain name.
        if (mLocalViewHolder.mKey.equals("AutoAwb")
                || mLocalViewHolder.mKey.equals("AntiFog")
                || mLocalViewHolder.mKey.equals("ColorToBlack")
                || mLocalViewHolder.mKey
                        .contentEquals(HttpProtocol.Parameter.AutoWhiteBalance
                                .getKey())) {
            mLocalViewHolder.mSeekBarParent.setVisibility(View.GONE);
            mLocalViewHolder.mTextName.setText(mLocalViewHolder.mName);
        } else {
            mLocalViewHolder.mSeekBarParent.setVisibility(View.VISIBLE);
        }
        mLocalViewHolder.mTextUnit.setText(mLocalViewHolder.mUnit);

        // The holder listens to every widget in its row, so a recycled row acts on the setting
        // bound in this call.
        mLocalViewHolder.mSeekBarValue.setOnSeekBarChangeListener(mLocalViewHolder);
        mLocalViewHolder.mCheckBox.setOnClickListener(mLocalViewHolder);
        mLocalViewHolder.mMinusButton.setOnTouchListener(mLocalViewHolder);
        mLocalViewHolder.mPlusButton.setOnTouchListener(mLocalViewHolder);
        mLocalViewHolder.mTextName.setOnClickListener(mLocalViewHolder);
        final ViewHolder finalLocalViewHolder = mLocalViewHolder;
        // A hidden setting collapses the whole row. The lines below also hide the child views, and
        // each one that was already hidden stays hidden.
        convertView.setVisibility(finalLocalViewHolder.mSet.mIsShow ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(mLocalViewHolder);
        mLocalViewHolder.mSeekBarParent.setVisibility(finalLocalViewHolder.mSet.mIsShow && mLocalViewHolder.mSeekBarParent.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        mLocalViewHolder.mTextName.setVisibility(finalLocalViewHolder.mSet.mIsShow ? View.VISIBLE : View.GONE);
        mLocalViewHolder.mCheckBox.setVisibility(finalLocalViewHolder.mSet.mIsShow && mLocalViewHolder.mCheckBox.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        mLocalViewHolder.mTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                Log.i("TestTag", "actionId:"+actionId+" keyEvent:"+(keyEvent!=null?keyEvent.getAction():"")+" ");
                // 6 is EditorInfo.IME_ACTION_DONE. The keyboard is dismissed and focus cleared
                // only when the entry parses, so a bad value stays open for correction. Done is
                // consumed either way.
                if (actionId == 6) {
                    if (finalLocalViewHolder.commitDraft()) {
                    ((InputMethodManager) mContext.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // Focus selects all the text. The first click after that selects it again, so typing
        // replaces the old value rather than inserting into it.
        mLocalViewHolder.mTextEdit.setSelectAllOnFocus(true);
        mLocalViewHolder.mTextEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finalLocalViewHolder.selectDraftOnInitialClick();
            }
        });
        // Focus changes drive the draft: gaining focus starts one and losing it discards any
        // uncommitted text.
        mLocalViewHolder.mTextEdit.setOnFocusChangeListener(mLocalViewHolder);

        return convertView;
    }

    /**
     * Per-row state, and the listener for every widget in the row. It copies the setting's limits
     * for layout and step arithmetic, but keeps a reference to the LeftSetting itself. Each change
     * saves the old value in mBeforeValue before it writes mCurrentValue.
     */
    class ViewHolder implements SeekBar.OnSeekBarChangeListener,
            CompoundButton.OnCheckedChangeListener, View.OnClickListener,
            View.OnTouchListener, View.OnFocusChangeListener {

        TextView mTextName;
        EditText mTextEdit;
        TextView mTextUnit;
        String mUnit;
        KopaSeekbar mSeekBarValue;
        Button mMinusButton;
        Button mPlusButton;
        CheckBox mCheckBox;
        LeftSetting mSet;
        int mInputType;
        String mKey;
        String mName;
        int mCurrentValue = 0;
        boolean mIsChecked = false;
        boolean mIsHide = true;
        boolean mIsSeekbarEnable = true;
        boolean mCanEdit = true;
        int mMaxValue = 0;
        int mDefaultValue = 0;
        int mMinValue = 0;
        int mStep = 1;

        View mSeekBarParent;
        int mIndex = 0;
        /**
         * Draft state. While mIsEditing is set, updateTextName leaves the field alone;
         * mDraftStartText is what the field returns to if focus leaves without a commit.
         */
        boolean mIsEditing = false;
        boolean mSelectAllOnInitialClick = false;
        String mDraftStartText = "";

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Only user drags refresh the shown value. The setting and the activity are updated
            // once, when the drag ends.
            if (fromUser) {
                mSeekBarValue.setProgress(progress);
                // The shown value is progress times step plus minimum: progress 13, step 1 and min
                // -10 give 3.
                updateTextName(mSet.getShowName(mContext,
                        (mSeekBarValue.getProgress() * mStep) + mMinValue));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            // A drag makes this the active row. The previous value is kept before the new one is
            // written, then the row index goes to the activity.
            mActiveViewHolder = ViewHolder.this;
            mSet.mBeforeValue = mSet.mCurrentValue;
            mSet.mCurrentValue = (mSeekBarValue.getProgress() * mStep)
                    + mMinValue;
            ((UcamActivity) mContext).setLetfData(mIndex);
        }

        private void setSliderEnableUI(boolean bool) {
            // Disabled controls are drawn at half opacity. The editor also needs mCanEdit to be
            // enabled, but its opacity follows only the flag.
            float mActivityValue = bool ? (float) 1.0 : (float) 0.5;
            mSeekBarValue.setEnabled(bool);
            mSeekBarValue.setAlpha(mActivityValue);
            mMinusButton.setEnabled(bool);
            mMinusButton.setAlpha(mActivityValue);
            mPlusButton.setEnabled(bool);
            mPlusButton.setAlpha(mActivityValue);
            mTextEdit.setEnabled(bool && mCanEdit);
            mTextEdit.setAlpha(mActivityValue);

        }

        @Override
        public void onClick(View v) {
            // Any click, including on the row itself, makes this the active row for plusActive and
            // minusActive.
            mActiveViewHolder = ViewHolder.this;
            if (v instanceof CheckBox) {
                // The checkbox toggles before its click listener runs, so isChecked is already the
                // new state.
                boolean mActiveValue = ((CheckBox) v).isChecked();
                mSet.mIsChecked = mActiveValue;
                if (mKey.equals("AutoAwb")
                        || mKey.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey())) {
                    Log.i("TAG_CHCAMERA", "AdapterListLeft checkbox auto white balance key=" + mKey
                            + " checked=" + mActiveValue);
                    setSliderEnableUI(!mActiveValue);
                    ((UcamActivity) mContext).setAutoWhiteBalance(
                            mActiveValue);
                } else if (mKey.equals("AutoExp")
                        || mKey.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
                    setSliderEnableUI(!mActiveValue);
                    mMinusButton.setEnabled(!mActiveValue);
                    mPlusButton.setEnabled(!mActiveValue);
                    ((UcamActivity) mContext).setAutoExposure(
                            mActiveValue);
                } else if (mKey.equals("AntiFog")) {
                    setSliderEnableUI(!mActiveValue);
                    ((UcamActivity) mContext).setAntiFog(
                            mActiveValue);
                } else if (mKey.equals("ColorToBlack")) {
                    setSliderEnableUI(!mActiveValue);
                    ((UcamActivity) mContext).setBlack(
                            mActiveValue);
                }
                // For these keys a checked box greys out the manual controls and an unchecked box
                // restores them.
                if (mKey.equals("White Balance Temperature=")) {
                    if (mActiveValue) {
                        setSliderEnableUI(false);
                    } else {
                        setSliderEnableUI(true);
                    }
                }
                if (mKey.equals("Focus (absolute)=")) {
                    if (mActiveValue) {
                        setSliderEnableUI(false);
                    } else {
                        setSliderEnableUI(true);
                    }
                }
            } else if (v instanceof TextView) {
                // A default of zero or less counts as no default: the current value is kept and
                // only the slider is resynced to it.
                if (mSet.mDefaultValue > 0) {
                    mSet.mBeforeValue = mSet.mCurrentValue;
                    mSet.mCurrentValue = mSet.mDefaultValue;
                }
                mSeekBarValue
                        .setProgress((mSet.mCurrentValue - mSet.mMinValue)
                                / mSet.mStep);
                // Auto-mode settings restore their default checkbox state through the activity.
                // Any other key has its value reset by the activity for this row index.
                if (mKey.equals("AutoAwb")
                        || mKey.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey())) {
                    Log.i("TAG_CHCAMERA", "AdapterListLeft default auto white balance key=" + mKey
                            + " checked=" + mSet.mDefaultChecked);
                    ((UcamActivity) mContext).setAutoWhiteBalance(
                            mSet.mDefaultChecked);
                    mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
                    mCheckBox.setChecked(mSet.mDefaultChecked);
                } else if (mKey.equals("AutoExp")
                        || mKey.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
                    setSliderEnableUI(!mSet.mDefaultChecked);
                    ((UcamActivity) mContext).setAutoExposure(
                            mSet.mDefaultChecked);
                    mCheckBox.setChecked(mSet.mDefaultChecked);
                    mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
                    updateTextName(mSet.getShowName(mContext));
                } else if (mKey.equals("AntiFog")) {
                    ((UcamActivity) mContext).setAntiFog(mSet.mDefaultChecked);
                    mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
                    mCheckBox.setChecked(mSet.mDefaultChecked);
                } else {
                    updateTextName(mSet.getShowName(mContext));
                    ((UcamActivity) mContext).resetLetfDataToDefault(mIndex);
                }
            }
        }

        /**
         * Always refreshes the label. The value text is left alone while a draft is open, so
         * outside updates cannot overwrite what the user is typing.
         */
        void updateTextName(String showname) {
            mTextName.setText(mName);

            if (mIsEditing) {
                return;
            }

            // setText is skipped when the text already matches, which avoids an extra relayout.
            if (!mTextEdit.getText().toString().contentEquals(showname)) {
                // Save scroll position before updating text
                if (mListView != null) {
                    // The offset is the first child's top minus the list padding, the form
                    // setSelectionFromTop expects when restoring the exact pixel position.
                    final int currentPos = mListView.getFirstVisiblePosition();
                    final View firstView = mListView.getChildAt(0);
                    final int currentOffset = firstView != null ? (firstView.getTop() - mListView.getPaddingTop()) : 0;
                    Log.i("UI_REFRESH_DEBUG", "Current scroll position before setText: " + currentPos + ", offset: " + currentOffset);

                    // Replacing the text can relayout and shift the list, which is why the
                    // position is restored afterwards.
                    mTextEdit.setText(showname);

                    // Keeps the caret at the end when the field has focus.
                    if (mTextEdit.isFocused()) {
                        mTextEdit.setSelection(showname.length());
                    }

                    // Restore scroll position after layout is complete
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("UI_REFRESH_DEBUG", "Restoring scroll position: " + currentPos + ", offset: " + currentOffset);
                            mListView.setSelectionFromTop(currentPos, currentOffset);
                        }
                    });
                } else {
                    mTextEdit.setText(showname);

                    if (mTextEdit.isFocused()) {
                        mTextEdit.setSelection(showname.length());
                    }
                }
            }
        }

        void updateTextName(final int currentValue) {
            updateTextName(String.valueOf(currentValue));
        }

        /**
         * Auto-repeat worker, started when a step button is pressed and interrupted when it is
         * released.
         */
        Thread mThread = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing minus or plus starts a thread that waits 200 ms, then steps every 50 ms
            // until release. Release interrupts it and applies one final step, which is always
            // sent to the activity. Returning true consumes every event, so the buttons' own click
            // handling never runs.
            if (v.getId() == R.id.layout_left_list_item_seek_minus) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mActiveViewHolder = ViewHolder.this;
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                int k = 0;
                                while (true) {
                                    k++;
                                    minus();
                                    // Send to the camera only every 5 steps
                                    if (k % 5 == 0) {
                                        Log.i("UI_REFRESH_DEBUG", "AdapterListLeft.onTouch(minus) - calling setLetfData in thread for index: " + mIndex);
                                        ((UcamActivity) mContext).setLetfData(mIndex);
                                    }
                                    Thread.sleep(50);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mThread.start();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    try {
                        // Stops the repeat and applies a last step. If no thread was started, the
                        // null thread throws here and the catch also skips that last step.
                        mThread.interrupt();
                        mThread.join();
                        mThread = null;
                        minusAndUpdateToCam();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
                return true;
            } else if (v.getId() == R.id.layout_left_list_item_seek_plus) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mActiveViewHolder = ViewHolder.this;
                    // Same auto-repeat as the minus button, stepping upward.
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                int k = 0;
                                while (true) {
                                    k++;
                                    plus();
                                    // Send to the camera only every 5 steps
                                    if (k % 5 == 0) {
                                        Log.i("UI_REFRESH_DEBUG", "AdapterListLeft.onTouch(plus) - calling setLetfData in thread for index: " + mIndex);
                                        ((UcamActivity) mContext).setLetfData(mIndex);
                                    }
                                    Thread.sleep(50);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mThread.start();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    try {
                        // Release handling mirrors the minus button.
                        mThread.interrupt();
                        mThread.join();
                        mThread = null;
                        plusAndUpdateToCam();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
            return false;
        }

        /**
         * Steps only while the slider is enabled, so rows in an auto mode or disabled rows ignore
         * the buttons and plusActive/minusActive.
         */
        void minusAndUpdateToCam() {
            Log.i("UI_REFRESH_DEBUG", "AdapterListLeft.minusAndUpdateToCam() - calling setLetfData for index: " + mIndex);
            if (mSeekBarValue.isEnabled()) {
                minus();
                ((UcamActivity) mContext).setLetfData(mIndex);
            }
        }

        void plusAndUpdateToCam() {
            Log.i("UI_REFRESH_DEBUG", "AdapterListLeft.plusAndUpdateToCam() - calling setLetfData for index: " + mIndex);
            if (mSeekBarValue.isEnabled()) {
                plus();
                ((UcamActivity) mContext).setLetfData(mIndex);
            }
        }

        private void minus() {
            // The new value is one unit below the value the slider shows: min 0, step 1 and
            // progress 5 give 4. At the minimum nothing changes.
            final int curent = mSeekBarValue.getProgress() * mStep + mMinValue
                    - 1;
            if (curent < mMinValue) {
                return;
            }
            mSeekBarValue.setProgress(mSeekBarValue.getProgress() - 1);
            mSet.mBeforeValue = mSet.mCurrentValue;
            mSet.mCurrentValue = curent;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTextName(mSet.getShowName(mContext, curent));
                }
            });

        }

        private void plus() {
            // Mirror of minus: one unit up, refused beyond mMaxValue. With min 0, step 1, max 10
            // and progress 10 the candidate 11 is rejected.
            final int curent = mSeekBarValue.getProgress() * mStep + mMinValue
                    + 1;
            if (curent > mMaxValue) {
                return;
            }
            mSeekBarValue.setProgress(mSeekBarValue.getProgress() + 1);
            mSet.mBeforeValue = mSet.mCurrentValue;
            mSet.mCurrentValue = curent;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTextName(mSet.getShowName(mContext, curent));
                }
            });
        }

        void updateNewValue(float newValue) {
            // The setting turns the typed number into a stored value. Slider, text and activity
            // then all move to that value.
            final int curent = mSet.getAcutalValue(newValue);
            Log.i("TAG_TEST_INPUT", "updateNewValue: " + curent);
            mSet.mBeforeValue = mSet.mCurrentValue;
            mSet.mCurrentValue = curent;
            mSeekBarValue
                    .setProgress((mSet.mCurrentValue - mSet.mMinValue) / mSet.mStep);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG_TEST_INPUT", "updateTextName ");
                    updateTextName(mSet.getShowName(mContext, curent));
                }
            });

            ((UcamActivity) mContext).setLetfData(mIndex);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the value editor's focus matters here.
            if (v != mTextEdit) {
                return;
            }
            if (hasFocus) {
                beginDraft();
            } else {
                discardDraft();
            }
        }

        private void beginDraft() {
            // Further focus events during one draft keep the original start text.
            if (mIsEditing) {
                return;
            }

            mIsEditing = true;
            mSelectAllOnInitialClick = true;
            mDraftStartText = mTextEdit.getText().toString();
            mTextEdit.selectAll();
        }

        private void selectDraftOnInitialClick() {
            // Acts only on the first click of a draft. Later clicks place the caret normally.
            if (!mIsEditing || !mSelectAllOnInitialClick) {
                return;
            }

            mTextEdit.selectAll();
            mSelectAllOnInitialClick = false;
        }

        private void discardDraft() {
            if (!mIsEditing) {
                return;
            }

            mIsEditing = false;
            mSelectAllOnInitialClick = false;

            // Restores the text only if it changed, so an untouched field is not rewritten.
            if (!mTextEdit.getText().toString().contentEquals(mDraftStartText)) {
                mTextEdit.setText(mDraftStartText);
            }
            mDraftStartText = "";
        }

        /**
         * Returns true when the value was applied. Empty, unparsable, NaN or infinite input shows
         * a message, reselects the text and keeps the draft open for another try.
         */
        private boolean commitDraft() {
            String input = mTextEdit.getText().toString().trim();
            if (input.length() == 0) {
                showInvalidValue();
                return false;
            }

            try {
                float newValue = Float.parseFloat(input);
                if (Float.isNaN(newValue) || Float.isInfinite(newValue)) {
                    showInvalidValue();
                    return false;
                }

                // The draft is closed before updateNewValue, so its text refresh is not blocked by
                // mIsEditing.
                mIsEditing = false;
                mSelectAllOnInitialClick = false;
                updateNewValue(newValue);
                mDraftStartText = "";
                return true;
            } catch (Exception e) {
                showInvalidValue();
                return false;
            }
        }

        private void showInvalidValue() {
            ((UcamActivity) mContext).showToast(mContext.getString(R.string.str_camera_parameter_invalid_value));
            // Reselecting lets the user overwrite the rejected entry straight away.
            mTextEdit.selectAll();
        }
    }

    // Delegate to the currently active ViewHolder
    public void plusActive() {
        // Does nothing until some row has been touched, or after clearActive.
        if (mActiveViewHolder != null) {
            mActiveViewHolder.plusAndUpdateToCam();
        }
    }

    /**
     * Same delegation and guard, stepping downward.
     */
    public void minusActive() {
        if (mActiveViewHolder != null) {
            mActiveViewHolder.minusAndUpdateToCam();
        }
    }

    /**
     * After this, plusActive and minusActive do nothing until another row is touched.
     */
    public void clearActive() {
        mActiveViewHolder = null;
    }

}
