package com.talranex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;

import java.util.ArrayList;

/**
 * The home screen: searches for cameras, lists the ones found and the selected one; a tap on a
 * camera selects it. Its buttons open the camera screen for the selected camera and the settings.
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
        findViewById(R.id.main_open_camera).setOnClickListener(v -> {
            CameraSearcher.Camera selected = CameraSearcher.INSTANCE.getSelectedCamera();
            if (selected == null) {
                Toast.makeText(this, R.string.str_select_camera_first, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(cameraScreenIntent(this, selected));
            }
        });
        findViewById(R.id.main_open_settings).setOnClickListener(v -> startActivity(
                new Intent(this, MoreActivity.class)));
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

    /**
     * The camera screen for that camera, with the extras it and its presenter read: the camera's
     * type (which picks the presenter) and address; with the debug mode of the settings on, its
     * full stream URL and server address, which then take precedence over the camera's own URL.
     */
    static Intent cameraScreenIntent(Context context, CameraSearcher.Camera camera) {
        Intent intent = new Intent(context, UcamActivity.class);
        intent.putExtra("CAMERA_TYPE", camera.getCameraType());
        intent.putExtra("RTSPIP", camera.getCameraIP());
        if (ETGlobal.isDebugModeOn) {
            if (!TextUtils.isEmpty(ETGlobal.debugModeFullUrl)) {
                intent.putExtra("RTSP_FULL_URL", ETGlobal.debugModeFullUrl);
            }
            if (!TextUtils.isEmpty(ETGlobal.debugServerIP)) {
                intent.putExtra("SERVER_IP", ETGlobal.debugServerIP);
            }
        }
        return intent;
    }
}
