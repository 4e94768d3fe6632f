/*
 * Stand-in for the EditSpinner library (not served by any registry): only the members the app
 * calls, written from its caller (MoreActivity's debug full-URL field). An EditText with a
 * drop-down of presets: a small triangle is drawn at its right end, a tap there opens the list
 * (a ListPopupWindow over the adapter), and picking an entry puts that entry's text into the field.
 */
package com.reginald.editspinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

public class EditSpinner extends EditText {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private final int arrowWidth;
    private ListAdapter adapter;
    private ListPopupWindow popup;

    public EditSpinner(Context context) {
        this(context, null);
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowWidth = (int) (32 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + arrowWidth, getPaddingBottom());
        paint.setColor(Color.DKGRAY);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (popup != null) {
            popup.setAdapter(adapter);
        }
    }

    /** Opens the list of presets under the field. */
    public void showDropDown() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String text = String.valueOf(adapter.getItem(position));
                    setText(text);
                    setSelection(text.length());
                    popup.dismiss();
                }
            });
        }
        popup.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter != null && event.getX() >= getWidth() - arrowWidth) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDropDown();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = arrowWidth / 4f;
        float centerX = getScrollX() + getWidth() - arrowWidth / 2f;
        float centerY = getScrollY() + getHeight() / 2f;
        triangle.reset();
        triangle.moveTo(centerX - size, centerY - size / 2);
        triangle.lineTo(centerX + size, centerY - size / 2);
        triangle.lineTo(centerX, centerY + size / 2);
        triangle.close();
        canvas.drawPath(triangle, paint);
    }
}
