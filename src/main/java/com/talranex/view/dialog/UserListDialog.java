/*
 * Shows a dialog listing every entry of the shared EduUserInfoList singleton, with an adapter that
 * reads that list afresh on each getCount and getView call instead of keeping a copy. Tapping a
 * row only records its index in the adapter and highlights it. The edit, select and delete buttons
 * act on that index and forward it to a UserClick callback set through setIps. Adding and closing
 * do not use the index. makeText builds the dialog, sets the callback, enables cancel on outside
 * touch and shows it, and update() redraws the rows after the shared list changes.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hezb.hplayer.util.Log;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.rendaren.ipc.R;

public class UserListDialog extends Dialog {
    Context context;
    MyAdapter mMyAdapter;
    UserClick click;
    private View.OnClickListener onClickListener;
    private ListView list;
    private ImageButton button;
    public UserListDialog(Context context) {
        super(context, R.style.custom);
        this.context = context;
        // init inflates the layout and creates mMyAdapter, which setIps, update and every button
        // handler rely on.
        init();
    }

    public UserListDialog(Context context, View.OnClickListener onClickListener) {
        super(context, R.style.custom);
        this.context = context;
        init();
    }

    public UserListDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    private int selectIndex = -1;
    public void init() {
        setContentView(R.layout.dialog_user_list);
        list = findViewById(R.id.user_info_list);
        mMyAdapter = new MyAdapter();
        list.setAdapter(mMyAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Single choice mode alone does not paint anything here; the highlight comes from the
        // adapter's selectedItem, which getView compares against each position.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMyAdapter.setSelectedItem(position);
                // Redrawing lets getView paint the newly tapped row light gray and reset the
                // previously highlighted row to transparent.
                mMyAdapter.notifyDataSetChanged();
            }
        });

        button = findViewById(R.id.addUser);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding needs no selected row, so the callback is invoked directly.
                click.addUser();
            }
        });

        findViewById(R.id.closeUserList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.editUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedItem starts at -1, so edit, select and delete are no-ops until a row has
                // been tapped.
                if (mMyAdapter.selectedItem >= 0) {
                    // Adapter positions map one-to-one onto shared list indices, so the
                    // highlighted position can look up the entry directly.
                    EduUserInfo userInfo = EduUserInfoList.getShareInstance().objectAtIndex(mMyAdapter.selectedItem);
                    click.edit(userInfo);
                }
            }
        });

        findViewById(R.id.selectUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMyAdapter.selectedItem >= 0) {
                    // The shared list is told first, then the callback, then the rows are redrawn
                    // so each row's active icon reflects the list state.
                    EduUserInfoList.getShareInstance().selectItem(mMyAdapter.selectedItem);
                    click.userDidSelect(mMyAdapter.selectedItem);
                    mMyAdapter.notifyDataSetChanged();
                }
            }
        });
        findViewById(R.id.deleteUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMyAdapter.selectedItem >= 0) {
                    // Removal is left to the callback; the adapter only redraws, and its
                    // highlighted index is kept as is.
                    click.deleteUser(mMyAdapter.selectedItem);
                    mMyAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void setIps( UserClick click) {
        this.click = click;
        mMyAdapter.notifyDataSetChanged();
    }

    public class MyAdapter extends BaseAdapter {
       /**
        * -1 means no row is highlighted; the enclosing dialog reads this private field directly,
        * which Java allows for nested classes.
        */
       private int selectedItem = -1;
        @Override
        public int getCount() {
            return EduUserInfoList.getShareInstance().size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from the shared list by position inside getView, so these item
            // lookups are not used for display.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A non-null convertView is a recycled row, so every field and style below must be
                // reset rather than assumed.
                convertView = LayoutInflater.from( context).inflate(R.layout.user_item, null);
            }
            EduUserInfo userInfo = EduUserInfoList.getShareInstance().objectAtIndex(position);
            TextView textView = convertView.findViewById(R.id.student_name);
            textView.setText(userInfo.name);

            TextView schoolText = convertView.findViewById(R.id.student_school);
            schoolText.setText(userInfo.school);
            TextView departText = convertView.findViewById(R.id.student_department);
            departText.setText(userInfo.department);
            TextView classText = convertView.findViewById(R.id.student_class);
            classText.setText(userInfo.grade);

            TextView gradText = convertView.findViewById(R.id.student_class);
            gradText.setText(userInfo.grade);

            TextView numberText = convertView.findViewById(R.id.student_number);
            numberText.setText( userInfo.number);

            ImageView imageView = convertView.findViewById(R.id.calibration_selected);
            // Alpha 0 hides the icon but keeps its space, so rows stay aligned whether or not the
            // entry is active.
            if (userInfo.isActive) {
                imageView.setImageResource(R.drawable.user_selected);
                imageView.setAlpha(1.0f);
                Log.i("UserList",userInfo.name + " active");
            } else {
                Log.i("UserList",userInfo.name + " not active");
                imageView.setAlpha(0.0f);
            }

            // Both branches are needed: a row recycled from the highlighted position would
            // otherwise keep its gray background.
            if (position == selectedItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        public void setSelectedItem(int position) {
            selectedItem = position;
        }
    }

    public interface UserClick {
        public void addUser();
        public void edit(EduUserInfo userInfo);
        public void deleteUser(int postion);
        public void userDidSelect(int position);
    }

    public static UserListDialog makeText(Context context, final UserClick click) {
        UserListDialog listDialog = new UserListDialog(context);
        listDialog.setIps(click);
        // Touching outside the dialog cancels it, like the close button.
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.show();
        return listDialog;
    }

    public void update() {
        // The adapter holds no data, so notifying is enough to reread the shared list's size and
        // entries.
        mMyAdapter.notifyDataSetChanged();
    }
}
