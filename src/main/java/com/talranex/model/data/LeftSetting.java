/*
 * Holds one adjustable camera setting: an integer slider position within mMinValue..mMaxValue, its
 * default, step, checkbox state and display flags. getShowName turns a position into display text,
 * and getAcutalValue turns a typed number back into a position. Both check the optional float
 * mapping first, then the int mapping. Without a mapping they use key-specific rules (signed
 * Chroma, Gamma, PowerFrequency) or HttpProtocol.Parameter. Mapping arrays are indexed by position
 * minus mMinValue, so they must be laid out from the minimum position upward.
 */
package com.talranex.model.data;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;

import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.MJCamera;
import com.talranex.model.HttpProtocol;
import com.rendaren.ipc.R;

public class LeftSetting {
    public String id = "";
    public String mName;
    public String mKey;
    public int mMinValue = 0;
    public int mMaxValue = 0;
    public int mCurrentValue = 0;
    public int mDefaultValue = 0;
    public boolean mIsChecked = false;
    public boolean mDefaultChecked = true;
    public boolean mIsHideCheckBox = true;
    public boolean mIsShow = true;
    public boolean mCanEdit = true;
    public boolean mIsSeekbarEnable = true;

    public int mStep = 1;
    public int mTextColor = Color.WHITE;
    public int group = 1;
    public int mBeforeValue = 0;
    public String unit = "";
    public int inputType = InputType.TYPE_CLASS_NUMBER;

    /**
     * Entry i is the real value for slider position mMinValue + i; the setters store a clone, so
     * later changes to the caller's array have no effect.
     */
    private int[] mValueMapping;
    private float[] mFloatValueMapping;


    public LeftSetting(String id, String name, String key, int minValue, int maxValue, int currentValue, int defaultValue,
                   int step, boolean ishideCheckBox, boolean isChecked, int group) {
        // Same as the full constructor with the seekbar enabled.
        this(id, name, key, minValue, maxValue, currentValue, defaultValue, step, ishideCheckBox, isChecked, true, group);
    }
    public LeftSetting(String id, String name, String key, int minValue, int maxValue, int currentValue, int defaultValue,
                       int step, boolean ishideCheckBox, boolean isChecked, boolean isSeekbarEnable, int group) {
        this.id = id;
        mName = name;
        mKey = key;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mCurrentValue = currentValue;
        mDefaultValue = defaultValue;
        // A zero or negative step becomes 1.
        mStep = Math.max(1, step);
        mIsChecked = isChecked;
        mIsHideCheckBox = ishideCheckBox;
        mIsSeekbarEnable = isSeekbarEnable;
        this.group =group;
    }

    // Display text for the current value
    public String getShowName(Context ctx) {
        return getShowName(ctx, mCurrentValue);
    }

    public String getShowName(Context ctx, int value) {
        // A non-empty float mapping takes precedence over the int mapping and the key-specific
        // rules below.
        if (mFloatValueMapping != null && mFloatValueMapping.length > 0) {
            float floatValue = getMappedFloatValue(value);
            String result = ETGlobal.getFormatWidthString(floatValue, 2, ctx.getResources().getInteger(R.integer.max_length));

            return result;
        } else {
            int realValue = getMappedValue(value);
            // Signed chroma recentres 0..359 around zero: 0 shows -180, 180 shows 0, 359 shows
            // 179.
            if (isSignedChroma() && realValue >= 0 && realValue < 360) {
                return Integer.toString(realValue - 180);
            }
            // Gamma text comes from the gamma list only when the slider spans exactly that list's
            // indices; otherwise a Gamma key falls through to HttpProtocol.Parameter below.
            if (mKey.contentEquals("Gamma") && (mMaxValue == (CameraType.Companion.getGammaList().size() - 1))) {
                if (realValue >= 0 && realValue < CameraType.Companion.getGammaList().size()) {
                    Float gammaValue = CameraType.Companion.getGammaList().get(realValue);
                    if (gammaValue == null) {
                        return "" + realValue;
                    }
                    // One decimal place, using the default locale's formatting.
                    return String.format("%.1f", gammaValue);
                } else {
                    return "" + realValue;
                }
            } else if (mKey.contentEquals("PowerFrequency")) {
                // This log line indexes powerLineStringList with realValue before the zero check,
                // so even 0 must be a valid index.
                Log.i("MJCamera", "getShowName: "+realValue+" "+MJCamera.powerLineStringList.size()+" "+ MJCamera.powerLineStringList.get(realValue));
                if(realValue == 0){
                    return ctx.getString(R.string.str_setting_power_line_close);
                } else {
                    return "" + MJCamera.powerLineStringList.get(realValue);
                }
            } else {
                return HttpProtocol.Parameter.getShowValue(ctx, mKey, realValue, ctx.getResources().getInteger(R.integer.max_length));
            }
        }
    }

    /**
     * Inverse of getShowName: picks the mapping entry nearest fv and returns mMinValue + its
     * index, and only a strictly smaller distance replaces the pick, so ties keep the earlier
     * entry. Example: mapping {10, 20, 40}, mMinValue 2, fv 28 gives distances 18, 8 and 12, so
     * index 1 and result 3.
     */
    public int getAcutalValue(float fv) {
        if (mFloatValueMapping != null && mFloatValueMapping.length > 0) {
            int index = 0;
            float min = Math.abs(mFloatValueMapping[0] - fv);
            for (int i = 1; i < mFloatValueMapping.length; i++) {
                float delta = Math.abs(mFloatValueMapping[i] - fv);
                if (delta < min) {
                    min = delta;
                    index = i;
                }
            }
            return mMinValue + index;
        } else if (mValueMapping != null && mValueMapping.length > 0) {
            // The int mapping is compared against fv rounded to the nearest integer.
            int acturalValue = Math.round(fv);
            int index = 0;
            int min = Math.abs(mValueMapping[0] - acturalValue);
            for (int i = 1; i < mValueMapping.length; i++) {
                int delta = Math.abs(mValueMapping[i] - acturalValue);
                if (delta < min) {
                    min = delta;
                    index = i;
                }
            }
            return mMinValue + index;
        } else {
            if (isSignedChroma()) {
                // The shown value is clamped into [mMinValue-180, mMaxValue-180] and then shifted
                // back. For the range 0..359, fv -200 clamps to -180 and returns 0. The cast
                // truncates toward zero, so -10.7 returns 170.
                fv = Math.min((mMaxValue - 180), Math.max(fv, (mMinValue - 180)));
                return (int) fv + 180;
            }
            return HttpProtocol.Parameter.getActualValue(mKey, fv, mMinValue, mMaxValue);
        }
    }

    public boolean isSignedChroma() {
        // mKey must be non-null here and in getShowName.
        return mKey.contentEquals("Chroma") && mMaxValue == 359;
    }

    public void setValueMapping(int[] value) {
        if (value == null)
            mValueMapping = null;
        else
            mValueMapping = value.clone();
    }

    public int[] getValueMapping() {
        return mValueMapping == null ? null : mValueMapping.clone();
    }

    public void setFloatValueMapping(float[] value){
        if (value == null)
            mFloatValueMapping = null;
        else
            mFloatValueMapping = value.clone();
    }

    private int getMappedValue(int value) {
        if (mValueMapping != null && mValueMapping.length != 0) {
            int normalValue = value - mMinValue;
            // Out-of-range positions are clamped to the first or last entry. With mMinValue 1 and
            // a three-entry mapping, value 7 gives offset 6, which clamps to 2.
            normalValue = Math.max(0, Math.min(normalValue, mValueMapping.length - 1));
            value = mValueMapping[normalValue];
        }
        return value;
    }

    /**
     * Only called after getShowName has checked that mFloatValueMapping is non-empty; it clamps
     * the offset the same way as getMappedValue.
     */
    private float getMappedFloatValue(int value){
        int normalValue = value - mMinValue;
        normalValue = Math.max(0, Math.min(normalValue, mFloatValueMapping.length - 1));
        return mFloatValueMapping[normalValue];
    }
}
