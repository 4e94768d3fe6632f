package com.talranex.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.talranex.control.UcamActivity;
import com.talranex.model.data.RightDip;

import java.util.List;

/**
 * The resolution list on the camera screen (right-hand list, sibling of AdapterListLeft): one radio
 * row per RightDip, checked on the current one (mIsRadio). Tapping another row marks it as the
 * only current one and asks the screen to change the resolution (UcamActivity.changeResolution).
 * While isEnable is false (a change is under way) no row can be tapped; a RightDip with mIsEnable
 * false never can.
 */
public class AdapterListRight extends BaseAdapter {
    public boolean isEnable = true;
    private final Context mContext;
    private final List<RightDip> mList;

    public AdapterListRight(Context context, List<RightDip> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RadioButton row = convertView instanceof RadioButton ? (RadioButton) convertView : new RadioButton(mContext);
        if (convertView == null) {
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final RightDip dip = mList.get(position);
        row.setText(dip.mName);
        row.setChecked(dip.mIsRadio);
        boolean enabled = isEnable && dip.mIsEnable;
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnable || !dip.mIsEnable || dip.mIsRadio) {
                    notifyDataSetChanged();
                    return;
                }
                for (RightDip other : mList) {
                    other.mIsRadio = other == dip;
                }
                notifyDataSetChanged();
                ((UcamActivity) mContext).changeResolution();
            }
        });
        return row;
    }
}
