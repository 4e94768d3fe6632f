/*
 * Shows a battery gauge built from an inflated layout that holds a device-type icon, a fill-level
 * image, a percentage label and a charging marker. The device-type icon is chosen once from a
 * layout attribute at construction. Callers then push updates through setBattery and showCharging.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hezb.hplayer.util.Log;
import com.rendaren.ipc.R;

public class BatteryView extends ConstraintLayout {
    private TextView batteryPercent;
    private ImageView batteryType;
    private ImageView batteryCurrent;
    private ImageView isChargingView;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This constructor is the only one that inflates view_battery into this layout and looks
        // up the child views; setBattery and showCharging rely on the fields set here.
        View source = inflate(getContext(), R.layout.view_battery, this);
        batteryPercent = source.findViewById(R.id.battery_percent);
        batteryType = source.findViewById(R.id.battery_type);
        batteryCurrent = source.findViewById(R.id.battery_current);
        isChargingView = source.findViewById(R.id.is_charging);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        // Index 0 is the first attribute of the BatteryView styleable; when the layout does not
        // set it, the camera battery icon is used.
        int drawableRes = typedArray.getResourceId(0, R.drawable.bat_camera);
        batteryType.setImageResource(drawableRes);
        typedArray.recycle();
    }

    /**
     * Picks the highest 10-point band the level reaches, with several bands sharing an image: 55
     * and 65 both show bat_60, 35 shows bat_40, anything from 100 upward shows bat_100, and
     * anything below 10, including negatives, shows bat_0. The label shows the raw number
     * unclamped, so 150 reads "150%".
     */
    public void setBattery(int level) {
        int resB = R.drawable.bat_40;
        if (level >= 100) resB = R.drawable.bat_100;
        else if (level >= 90) resB = R.drawable.bat_90;
        else if (level >= 80) resB = R.drawable.bat_80;
        else if (level >= 70) resB = R.drawable.bat_70;
        else if (level >= 60) resB = R.drawable.bat_60;
        else if (level >= 50) resB = R.drawable.bat_60;
        else if (level >= 40) resB = R.drawable.bat_40;
        else if (level >= 30) resB = R.drawable.bat_40;
        else if (level >= 20) resB = R.drawable.bat_20;
        else if (level >= 10) resB = R.drawable.bat_10;
        else resB = R.drawable.bat_0;

        batteryCurrent.setImageResource(resB);
        batteryPercent.setText(level + "%");
    }

    public void showCharging(boolean isCharging) {
        Log.i("BatteryHelper", "showCharging: " + isCharging);
        // GONE rather than INVISIBLE, so the marker gives up its layout space when not charging.
        isChargingView.setVisibility(isCharging ? VISIBLE : GONE);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
