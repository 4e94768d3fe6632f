/*
 * Sends every command for an HTTP-type camera as a get or set of one CGI, using an MJCamera only
 * as the transport, and turns each reply into state and delegate calls. Each request gets its own
 * Reply. On the main thread, the Reply first copies the reply's values into the fields (readState)
 * and then, if the camera is started and the delegate is alive, runs the request's own handler.
 * getCameraParams is the main path: validation, then the resolution list (which also picks the
 * model), then the parameter items and the optics views. initHttp must run before any reply is
 * handed on. orientationToggles lets a local flip, mirror or rotation outlast replies to requests
 * sent before it.
 */
package com.talranex.common.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hezb.hplayer.util.Log;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.model.HttpProtocol;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Drives a camera of the HTTP type (the one that answers "ostec"), at ETGlobal.getIP(). All its
 * commands go to one CGI, httpparam_cgi: a get answers every value as {@code Name=Value} lines
 * (the parameter names of HttpProtocol.Parameter, with {@code Name.Min} / {@code Name.Max}
 * limits, and WorkMode, SliceMode, LightSource, MicroscopeType, Resolution (the current id),
 * ResolutionList ({@code id:WxH:fps;...}), Flip, Mirror, Rotate, SerialNo, FirmwareVersion,
 * WifiFirmwareVersion); a set ({@code action=set}) changes the values it names. Results go to the
 * CamDelegate. The model (G3Camera, or MC4KCamera for 4K cameras) supplies the fixed values.
 */
public class HttpCamera {
    private static final String CGI = "httpparam_cgi";

    /** What the screens using an HTTP camera (and UcamPresenter for a CHCamera) are told. */
    public interface CamDelegate {
        void showSliceMode(boolean isShow);

        void httpFailed();

        RightDip indexOf(String resolution);

        void hideMicrotypeAndImageQuality();

        void refreshVideoParamViewOnMain();

        boolean isFinished();

        void getWorkModeDone();

        void getSliceModeDone();

        void setMicroscopeTypeToView(int type);

        void setEnhanceImageQualityToView(boolean enable);

        boolean shouldSetMicroscopeType();

        void setLightSourceToView(int lightSource);

        boolean justGetResolution();

        void getFWVersionDone();

        void getParamsDone();

        void validateCameraFailed();

        void setTopOffset(int topOffset);

        void setCanShowEnhanceImageQuality(boolean canShow);

        void setCameraParamLocking(boolean locking);

        void setCameraParamLockingTemp(boolean locking);

        void refreshVideoResViewOnMain();

        SharedPreferences sharePreference();

        /** A snapshot request got its answer (before it is handled). */
        default void start() {
        }

        /** A snapshot arrived as a decoded picture for fileFullPath. */
        default void downloadFinish(Bitmap bitmap, String fileFullPath) {
        }

        /** A snapshot arrived as the camera's JPEG bytes: decoded and handed on as a picture. */
        default void downloadFinish(byte[] data, String fileFullPath) {
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so the
            // picture overload can receive a null bitmap.
            downloadFinish(BitmapFactory.decodeByteArray(data, 0, data.length), fileFullPath);
        }
    }

    /** Fixed values of one HTTP camera model; G3Camera and MC4KCamera override them. */
    public static class BaseCamera {
        /**
         * Both ids stay -1 until findRes runs, and also after findRes runs on an empty list.
         */
        public int resIDForSpeed = -1;
        public int resIDForQuality = -1;

        public int getLightSource1() {
            return 0;
        }

        public int getLightSource2() {
            return 1;
        }

        public int getTopOffset() {
            return 0;
        }

        /** Picks resIDForSpeed (smallest) and resIDForQuality (largest) from the list. */
        public void findRes(List<RightDip> list) {
            // The area is computed as a long so that width times height cannot overflow int.
            // Example: 640x480 (307200) and 1920x1080 (2073600) give speed = the 640x480 id and
            // quality = the 1920x1080 id. On equal areas the strict comparisons keep the first
            // entry.
            long smallest = Long.MAX_VALUE;
            long largest = -1;
            for (RightDip item : list) {
                long area = (long) item.w * item.h;
                if (area < smallest) {
                    smallest = area;
                    resIDForSpeed = item.i;
                }
                if (area > largest) {
                    largest = area;
                    resIDForQuality = item.i;
                }
            }
        }

        /**
         * Fixed defaults of the base model; G3Camera and MC4KCamera may return other values.
         */
        public int getMaxResolutionWidth() {
            return 1920;
        }

        public int getMaxResolutionHeight() {
            return 1080;
        }

        /**
         * The order of these keys is the order of ETGlobal.items that buildItems produces, and the
         * order in which it hands out ids from 2000. A key may end with "=", which buildItems and
         * name() strip before matching the reply.
         */
        public List<String> getMenuKeys() {
            List<String> keys = new ArrayList<>();
            keys.add(HttpProtocol.Parameter.Brightness.getKey());
            keys.add(HttpProtocol.Parameter.AbsoluteExposure.getKey());
            keys.add(HttpProtocol.Parameter.AutoWhiteBalance.getKey());
            keys.add(HttpProtocol.Parameter.Contrast.getKey());
            keys.add(HttpProtocol.Parameter.Saturation.getKey());
            return keys;
        }

        public int getDefaultBiologicalLightSource() {
            return getLightSource1();
        }

        public boolean getCanShowEnhanceImageQuality() {
            return false;
        }
    }

    /** Microscope type meaning "biological" (the others: 0 industrial, 2 metallographic). */
    public static final int MICROSCOPE_TYPE_BIOLOGICAL = 1;

    /**
     * The delegate can be replaced by setCameraDelegate; every handler reads the current one when
     * the reply arrives.
     */
    private CamDelegate delegate;
    /**
     * G3Camera until the first resolution list arrives; readResolutions then replaces it according
     * to the largest width.
     */
    private BaseCamera model = new G3Camera();
    private final MJCamera transport;
    private String tag = "";
    private boolean started;

    /**
     * -1 until a reply carries WorkMode; readState keeps the previous value for any key the reply
     * lacks.
     */
    private int workMode = -1;
    private int sliceMode = 0;
    private int lightSource = 0;
    private int microscopeType = 0;
    /**
     * Recomputed only when a reply contains SliceMode.
     */
    private boolean hasSliceMode = false;
    private boolean isFlip;
    private boolean isMirror;
    private boolean isRotate180;
    private String cameraFWVersion = "";
    private String wifiFWVersion = "";
    /**
     * Set once the first reply passes validate and never cleared in this class, so initHttp for
     * another screen does not repeat the check.
     */
    private boolean validated;
    /** Counts local flip, mirror and rotation changes, so older replies leave them as they are. */
    private int orientationToggles;

    public HttpCamera(CamDelegate delegate) {
        this.delegate = delegate;
        // A null handler makes MJCamera create one on the main looper; this class sends no
        // messages through it and uses only its request helpers.
        transport = new MJCamera(ETGlobal.getIP(), null);
    }

    public void setCameraDelegate(CamDelegate delegate) {
        this.delegate = delegate;
    }

    /** Starts talking to the camera for the screen named tag. */
    public void initHttp(String tag) {
        this.tag = tag;
        started = true;
        // Picks up an address that may have changed since construction; updateIP also resets
        // MJCamera's own validation flags.
        transport.updateIP(ETGlobal.getIP());
    }

    /** Stops: replies that arrive later are dropped. */
    public void deinitHttp() {
        started = false;
    }

    private boolean deliverable() {
        // Replies count only while initHttp is in force and the delegate exists and is not
        // finished.
        return started && delegate != null && !delegate.isFinished();
    }

    private void get(final ValuesHandler handler) {
        transport.getCGI(CGI, new Reply(handler));
    }

    private void set(Map<String, String> values, final ValuesHandler handler) {
        // setCGI puts action=set in front of the values unless they name an action.
        transport.setCGI(CGI, values, new Reply(handler));
    }

    private void set(String name, int value, ValuesHandler handler) {
        // A LinkedHashMap keeps the query in insertion order after action=set.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(name, String.valueOf(value));
        set(values, handler);
    }

    private interface ValuesHandler {
        void handle(HashMap<String, String> values);
    }

    /** A reply reaches its handler on the main thread while the camera is started; a failure tells httpFailed. */
    private class Reply extends MJCamera.CameraCallback {
        private final ValuesHandler handler;
        /**
         * Captured when the Reply is constructed, that is, just before the request is sent. If a
         * flip, mirror or rotation happens later, the counter no longer matches.
         */
        private final int toggles = orientationToggles;

        Reply(ValuesHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleResult(HashMap<String, String> hashMap) {
            ETGlobal.runOnMainThreadSure(() -> {
                // State is updated even when the reply is not deliverable; only the handler is
                // gated. Example: toggles 0 at send, then flip() raises the counter to 1; the
                // reply compares 0 with 1 and leaves isFlip as set locally.
                readState(hashMap, toggles == orientationToggles);
                if (handler != null && deliverable()) {
                    handler.handle(hashMap);
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // The base logs the failure; httpFailed then runs on OkHttp's callback thread, not
            // posted to the main thread.
            super.onFailure(call, e);
            if (deliverable()) {
                delegate.httpFailed();
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx reply that is no longer deliverable falls through to the base, which logs
            // it and closes the response.
            if (!response.isSuccessful() && deliverable()) {
                response.close();
                delegate.httpFailed();
                return;
            }
            super.onResponse(call, response);
        }
    }

    private int intValue(HashMap<String, String> values, String name, int fallback) {
        String value = values.get(name);
        // A missing key yields the fallback; a present but unparseable value yields 0 through
        // stringToInt.
        return value == null ? fallback : transport.stringToInt(value);
    }

    private void readState(HashMap<String, String> values, boolean withOrientation) {
        workMode = intValue(values, "WorkMode", workMode);
        // Without the key, both sliceMode and hasSliceMode keep their earlier values.
        if (values.containsKey("SliceMode")) {
            sliceMode = intValue(values, "SliceMode", sliceMode);
            hasSliceMode = HttpProtocol.SLICE_MODE_SHOWN_LIST.contains(sliceMode);
        }
        lightSource = intValue(values, "LightSource", lightSource);
        microscopeType = intValue(values, "MicroscopeType", microscopeType);
        // Orientation is skipped when a local toggle happened after the request left, so the reply
        // cannot undo it.
        if (withOrientation) {
            isFlip = intValue(values, "Flip", isFlip ? 1 : 0) == 1;
            isMirror = intValue(values, "Mirror", isMirror ? 1 : 0) == 1;
            isRotate180 = intValue(values, "Rotate", isRotate180 ? 180 : 0) == 180;
        }
        // Version strings change only when the reply carries them; otherwise the earlier text
        // (initially empty) stays.
        if (values.get("FirmwareVersion") != null) {
            cameraFWVersion = values.get("FirmwareVersion");
        }
        if (values.get("WifiFirmwareVersion") != null) {
            wifiFWVersion = values.get("WifiFirmwareVersion");
        }
    }

    // ---- parameters ----

    public void getCameraParams() {
        getCameraParams(false);
    }

    /**
     * Reads every value: the resolution list (into ETGlobal.mDips and ETGlobal.resolution, the
     * current one through the delegate's indexOf), then, unless the delegate only wants the
     * resolution, the parameter items (ETGlobal.items) and the optics. The camera must pass the
     * validation (a serial number and a firmware version in its answer), else validateCameraFailed.
     */
    public void getCameraParams(final boolean onlyParams) {
        get(values -> {
            // On failure validate has already told the delegate, so nothing else runs for this
            // reply.
            if (!validate(values)) {
                return;
            }
            readResolutions(values);
            // onlyParams true forces the full path even for a delegate that wants just the
            // resolution; resetParamDefault relies on this.
            if (!onlyParams && delegate.justGetResolution()) {
                delegate.refreshVideoResViewOnMain();
                return;
            }
            // Runs after readResolutions because the menu keys come from the model chosen there.
            buildItems(values);
            delegate.setTopOffset(model.getTopOffset());
            delegate.setCanShowEnhanceImageQuality(model.getCanShowEnhanceImageQuality());
            if (delegate.shouldSetMicroscopeType()) {
                delegate.setMicroscopeTypeToView(microscopeType);
            }
            delegate.setLightSourceToView(lightSourceRadio());
            delegate.showSliceMode(hasSliceMode);
            delegate.refreshVideoParamViewOnMain();
            delegate.refreshVideoResViewOnMain();
            delegate.setCameraParamLocking(false);
            delegate.getParamsDone();
        });
    }

    private boolean validate(HashMap<String, String> values) {
        // After one success, later replies are not checked again.
        if (validated) {
            return true;
        }
        String serial = values.get("SerialNo");
        String firmware = values.get("FirmwareVersion");
        // A missing or empty serial number or firmware version fails: it is logged, the delegate
        // is told, and the caller stops.
        if (serial == null || serial.isEmpty() || firmware == null || firmware.isEmpty()) {
            Log.e("HttpCamera", "camera validation failed for " + tag);
            delegate.validateCameraFailed();
            return false;
        }
        validated = true;
        return true;
    }

    private void readResolutions(HashMap<String, String> values) {
        // Without a list, ETGlobal.mDips, ETGlobal.resolution and the model all keep their
        // previous values.
        String list = values.get("ResolutionList");
        if (list == null) {
            return;
        }
        // -1 when the camera gives no current id, so no entry is marked current and indexOf is not
        // called.
        int current = intValue(values, "Resolution", -1);
        ArrayList<RightDip> dips = new ArrayList<>();
        String currentName = null;
        for (String entry : list.split(";")) {
            // Example: "3:1920x1080:30" splits into "3", "1920x1080" and "30", giving id 3, size
            // {1920,1080}, fps 30 and name "1920x1080". An entry without a readable size is
            // skipped, and a missing fps becomes 30.
            String[] parts = entry.trim().split(":");
            int[] size = parts.length >= 2 ? MJCamera.parseResolution(parts[1]) : null;
            if (size == null) {
                continue;
            }
            int id = transport.stringToInt(parts[0]);
            int fps = parts.length > 2 ? transport.stringToInt(parts[2]) : 30;
            String name = size[0] + "x" + size[1];
            dips.add(new RightDip(name, id == current, true, size[0], size[1], fps, id));
            if (id == current) {
                currentName = name;
            }
        }
        // Both global lists are replaced only after the whole answer is parsed.
        ETGlobal.mDips.clear();
        ETGlobal.mDips.addAll(dips);
        String[] names = new String[dips.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = dips.get(i).mName;
        }
        ETGlobal.resolution = names;
        int maxWidth = 0;
        for (RightDip dip : dips) {
            maxWidth = Math.max(maxWidth, dip.w);
        }
        // Any entry at least 3840 wide selects MC4KCamera; otherwise G3Camera. findRes then fills
        // the new model's speed and quality ids.
        model = maxWidth >= 3840 ? new MC4KCamera() : new G3Camera();
        model.findRes(dips);
        if (currentName != null) {
            delegate.indexOf(currentName);
        }
    }

    private void buildItems(HashMap<String, String> values) {
        ETGlobal.items.clear();
        // Ids start at 2000 and grow only for keys the reply actually contains, so skipped keys
        // leave no gaps.
        int id = 2000;
        for (String key : model.getMenuKeys()) {
            String name = key.endsWith("=") ? key.substring(0, key.length() - 1) : key;
            if (!values.containsKey(name)) {
                continue;
            }
            boolean isAutoExposure = key.equals(HttpProtocol.Parameter.AbsoluteExposure.getKey());
            boolean isAutoWhiteBalance = key.equals(HttpProtocol.Parameter.AutoWhiteBalance.getKey());
            // A key absent from the reply is skipped above, so its fallback is never used. Missing
            // limits default to 0..255, or 0..1 for white balance.
            int value = intValue(values, name, 0);
            LeftSetting setting = new LeftSetting(String.valueOf(id++), name, key,
                    intValue(values, name + ".Min", 0), intValue(values, name + ".Max", isAutoWhiteBalance ? 1 : 255),
                    value, 0, 1, !(isAutoExposure || isAutoWhiteBalance), false, 1);
            if (isAutoExposure) {
                // The exposure item's check comes from the separate AutoExposure value, and its
                // slider is enabled only in manual mode.
                setting.mIsChecked = intValue(values, HttpProtocol.Parameter.AutoExposure.getKey().replace("=", ""), 0) == 1;
                setting.mIsSeekbarEnable = !setting.mIsChecked;
            } else if (isAutoWhiteBalance) {
                // The white balance item's own value, 1 or not, is its checked state.
                setting.mIsChecked = value == 1;
            }
            ETGlobal.items.add(setting);
        }
    }

    /**
     * Matches the full key, including any trailing "="; returns null when buildItems has not
     * produced that item.
     */
    private LeftSetting item(String key) {
        for (LeftSetting setting : ETGlobal.items) {
            if (key.equals(setting.mKey)) {
                return setting;
            }
        }
        return null;
    }

    private static String name(String key) {
        return key.endsWith("=") ? key.substring(0, key.length() - 1) : key;
    }

    /** Writes the value of item index of ETGlobal.items. */
    public void setCameraParam(int index) {
        // An index outside ETGlobal.items is ignored.
        if (index < 0 || index >= ETGlobal.items.size()) {
            return;
        }
        LeftSetting setting = ETGlobal.items.get(index);
        set(name(setting.mKey), setting.mCurrentValue, null);
    }

    /** Switches automatic white balance; with send false only the item changes. */
    public void setAutoWhiteBalance(boolean isAuto, boolean send) {
        // The command is still sent when the item is absent.
        LeftSetting setting = item(HttpProtocol.Parameter.AutoWhiteBalance.getKey());
        if (setting != null) {
            setting.mIsChecked = isAuto;
        }
        if (send) {
            set(name(HttpProtocol.Parameter.AutoWhiteBalance.getKey()), isAuto ? 1 : 0, null);
        }
    }

    public void setAutoExposure(boolean isAuto) {
        LeftSetting setting = item(HttpProtocol.Parameter.AbsoluteExposure.getKey());
        if (setting != null) {
            setting.mIsChecked = isAuto;
            setting.mIsSeekbarEnable = !isAuto;
        }
        set(name(HttpProtocol.Parameter.AutoExposure.getKey()), isAuto ? 1 : 0, null);
    }

    /** Keeps the items' values in the delegate's preferences, by key. */
    public void saveCameraParams() {
        // Without a delegate or preferences nothing is written. Keys are the prefix plus the item
        // key, so a later save overwrites an earlier one.
        SharedPreferences preferences = delegate == null ? null : delegate.sharePreference();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (LeftSetting setting : ETGlobal.items) {
            editor.putInt("com.talranex.httpcamera." + setting.mKey, setting.mCurrentValue);
        }
        editor.apply();
    }

    /** The camera puts its parameters back to their defaults; then they are read again. */
    public void resetParamDefault() {
        set("Reset", 1, values -> getCameraParams(true));
    }

    public void flip() {
        set("Flip", isFlip ? 0 : 1, null);
        // The command already carries the new value; toggling and bumping the counter after set
        // leaves that request's Reply with the older count, so its reply does not touch
        // orientation.
        isFlip = !isFlip;
        orientationToggles++;
    }

    public void mirror() {
        set("Mirror", isMirror ? 0 : 1, null);
        isMirror = !isMirror;
        orientationToggles++;
    }

    public void rotate180() {
        set("Rotate", isRotate180 ? 0 : 180, null);
        isRotate180 = !isRotate180;
        orientationToggles++;
    }

    public boolean isRotate180() {
        return isRotate180;
    }

    // ---- resolutions ----

    public void sendResolutionCmd(int resolutionId) {
        set("Resolution", resolutionId, null);
    }

    public int getResIDForSpeed() {
        // -1 until a resolution list has been read.
        return model.resIDForSpeed;
    }

    public int getResIDForImageQuality() {
        return model.resIDForQuality;
    }

    // ---- optics ----

    public void setMicroscopeType(int type) {
        // Stored locally before sending; the light source then follows as a second command and the
        // view is updated without waiting for a reply.
        microscopeType = type;
        set("MicroscopeType", type, null);
        setLightSourceActual(defaultLightSource(type));
        if (deliverable()) {
            delegate.setLightSourceToView(lightSourceRadio());
        }
    }

    /** The model's light source for a microscope type (the biological one has its own). */
    public int defaultLightSource(int type) {
        // Example: type 1 gives the model's biological default (light source 1 in BaseCamera);
        // type 0 or 2 gives getLightSource1.
        return type == MICROSCOPE_TYPE_BIOLOGICAL ? model.getDefaultBiologicalLightSource() : model.getLightSource1();
    }

    /** The view's radio of the light source (the view checks the radio with that id). */
    private int lightSourceRadio() {
        // Any value other than the model's light source 2, including an unknown one, checks the
        // first radio.
        return lightSource == model.getLightSource2() ? R.id.light_source_2 : R.id.light_source_1;
    }

    public void setLightSourceActual(int lightSource) {
        // Stored before sending, so lightSourceRadio reflects the choice before the camera
        // answers.
        this.lightSource = lightSource;
        set("LightSource", lightSource, null);
    }

    public void setLightSource1() {
        setLightSourceActual(model.getLightSource1());
    }

    public void setLightSource2() {
        setLightSourceActual(model.getLightSource2());
    }

    public int getLightSource() {
        return lightSource;
    }

    /** An iris command with its value (e.g. 15: enhanced image quality on/off). */
    public void setIrisCmdAndPan(int iris, int pan) {
        // The query keeps the order action=set, Iris, Pan.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Iris", String.valueOf(iris));
        values.put("Pan", String.valueOf(pan));
        set(values, null);
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkModeBy(int mode) {
        set("WorkMode", mode, values -> delegate.getWorkModeDone());
    }

    public void getWorkModeFromCam(final boolean notify) {
        get(values -> {
            if (notify) {
                delegate.getWorkModeDone();
            }
        });
    }

    public int getSliceMode() {
        return sliceMode;
    }

    public boolean hasSliceMode() {
        return hasSliceMode;
    }

    public void setSliceModeBy(int mode) {
        set("SliceMode", mode, values -> delegate.showSliceMode(hasSliceMode));
    }

    public void getSliceModeFromCam(final boolean notify) {
        get(values -> {
            // The view is refreshed on every deliverable reply; getSliceModeDone only when asked.
            delegate.showSliceMode(hasSliceMode);
            if (notify) {
                delegate.getSliceModeDone();
            }
        });
    }

    // ---- versions ----

    public void getFWVersion() {
        get(values -> delegate.getFWVersionDone());
    }

    public String getCameraFWVersion() {
        return cameraFWVersion;
    }

    public String getWifiFWVersion() {
        return wifiFWVersion;
    }

}
