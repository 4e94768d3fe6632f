package com.talranex.control;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendaren.ipc.R;
import com.talranex.common.camera.CameraSearcher;

import java.util.ArrayList;

/**
 * The home screen: searches for cameras, lists the ones found and the selected one; a tap on a
 * camera selects it.
 */
public class MainMenu extends AppCompatActivity {
    /** Firmware version read in HTTP mode. */
    public static String strFW = "";
    /** Classroom state (EDU builds): a question or a raised hand is pending, a class is going on. */
    public static boolean mIsQuestion = false;
    public static boolean mIsHandsUp = false;
    public static boolean isGivingClass = false;
    public static Activity giveClassActivity = null;

    private final ArrayList<CameraSearcher.Camera> cameras = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView selectedText;
    private TextView hintText;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        selectedText = findViewById(R.id.main_selected_camera);
        hintText = findViewById(R.id.main_hint);
        list = findViewById(R.id.main_camera_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            CameraSearcher.INSTANCE.setSelectedCamera(cameras.get(position));
            refresh();
        });
        CameraSearcher.INSTANCE.getCameraListLiveData().observe(this, found -> {
            cameras.clear();
            cameras.addAll(found);
            refresh();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraSearcher.INSTANCE.search(10000);
        refresh();
    }

    /** Shows the cameras found, checks the selected one and names it above the list. */
    private void refresh() {
        CameraSearcher.Camera selected = CameraSearcher.INSTANCE.getSelectedCamera();
        adapter.clear();
        for (CameraSearcher.Camera camera : cameras) {
            adapter.add(camera.getCameraName());
        }
        list.clearChoices();
        if (selected != null && cameras.contains(selected)) {
            list.setItemChecked(cameras.indexOf(selected), true);
        }
        selectedText.setText(selected == null ? getString(R.string.main_no_selected_camera)
                : getString(R.string.main_selected_camera, selected.getCameraName()));
        hintText.setText(cameras.isEmpty() ? getString(R.string.searching)
                : getString(R.string.found_cameras, String.valueOf(cameras.size())));
    }
}
