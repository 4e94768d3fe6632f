/*
 * Builds each command as an HTTP GET with the camera account in its query and sends it on one
 * shared OkHttp client. A CameraCallback parses the Key=Value answer; its handleResult copies
 * values into the fields on the HTTP thread and then posts a message code to mHander. The fields
 * hold the camera's state; updateVideoParams copies them into ETGlobal.items, which addVideoParams
 * builds and setCameraParam reads back by key. A successful validation is kept until updateIP, and
 * the check runs alongside the first getParams. Once close has run, sendToHandler and
 * reportStreamSize post nothing, though requests already sent still finish and update the fields.
 */
package com.talranex.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hezb.hplayer.util.Log;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base of the cameras driven by HTTP CGI commands (CHCamera, PCCamera, SimpleCamera). A command is
 * a GET of {@code http://<ip>:8196/cgi-bin/<name>?user=..&pwd=..&<key>=<value>..}; a set carries
 * {@code action=set}. The camera answers a command with {@code Key=Value} lines, which reach
 * CameraCallback.handleResult as a map (mainresolution_cgi answers a comma-separated list and the
 * snapshot CGIs the picture itself).
 * <p>
 * The camera keeps its parameters in the fields below and in the LeftSetting items of
 * ETGlobal.items (the camera screen's left list); results go to the handler given at construction:
 * 150000 parameters read, 150001 image settings (flip/mirror/rotate) read, 150002 camera
 * validation failed, 150003 firmware version (obj), 150005 resolutions read, 150006 a set failed
 * (obj = parameter name), 544432 stream size, 16 snapshot saved (obj = path), 15 snapshot failed.
 */
public class MJCamera {
    /**
     * Used by cgiFullUrl unless the ip already names a port.
     */
    public static final int HTTP_PORT = 8196;
    /** The camera's CGI account, as the app's other CGI URLs give it (ShowPhotoActivity's upload). */
    public static final String CGI_USER = "admin";
    public static final String CGI_PASSWORD = "PASSWORD_PLACEHOLDER";

    public static final int MJ_DOWNLOAD_FAIL = 15;
    public static final int MJ_DOWNLOAD_FINISH = 16;
    public static final int MJ_GET_VIDEO_PARAM_FINISH = 150000;
    public static final int MJ_GET_CAMERA_SETTING_FINISH = 150001;
    public static final int MJ_VALIDATE_CAMERA_FAILED = 150002;
    public static final int MJ_GET_DEVICE_INFO = 150003;
    public static final int MJ_GET_VIDEO_RES_FINISH = 150005;
    public static final int MJ_SET_PARAM_FAILED = 150006;
    /**
     * The stream-size message carries width in arg1, height in arg2 and width/height as a Float in
     * obj, with the largest size in its data bundle.
     */
    public static final int MJ_STREAM_SIZE = 544432;

    /**
     * Shared by every instance and by the static helpers: 5 s to connect, 10 s to read.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** Power-line frequency choices by value; 0 (off) shows str_setting_power_line_close. */
    public static List<String> powerLineStringList = Arrays.asList("", "50Hz", "60Hz");

    /**
     * Named after the runtime class, so subclasses log under their own names.
     */
    public String TAG = getClass().getSimpleName();

    protected String ip;
    /** Receives the results listed in the class comment (the name is the callers'). */
    protected Handler mHander;
    /**
     * Held weakly so that a registered callback is not kept alive by the camera. If it has been
     * collected, download saves the file and sends message 16 instead.
     */
    public WeakReference<BitmapCallback> bitmapCallbackWeakReference;

    /**
     * Kept as a field rather than looked up by key. newExposure replaces it, so after
     * addVideoParams the field and the item in ETGlobal.items are the same object.
     */
    protected LeftSetting exposure;
    /**
     * The last values read from or sent to the camera. Replies change only the keys they carry,
     * and updateVideoParams copies these values into the items.
     */
    protected int exposureTime = 0;
    protected boolean autoExposure = true;
    protected boolean autoWhiteBalance = true;
    protected int whiteBalanceRed = 128;
    protected int whiteBalanceGreen = 128;
    protected int whiteBalanceBlue = 128;
    protected int minWhiteBalanceRed = 0;
    protected int maxWhiteBalanceRed = 255;
    protected int minWhiteBalanceBlue = 0;
    protected int maxWhiteBalanceBlue = 255;
    protected int subjectBrightness = 0;
    protected int contract = 0;
    protected int saturation = 0;
    protected int acutance = 0;
    protected int gammma = 0;
    protected int chroma = 0;
    protected int powerLine = 0;
    protected int strongLight = 0;
    protected boolean antiFog = false;
    protected boolean colorToBlack = false;
    protected boolean isFlip = false;
    protected boolean isMirror = false;
    protected boolean isRotate180 = false;

    /**
     * Zero until a mainresolution_cgi reply. The max fields are running maxima, raised but never
     * lowered in this class, including by updateIP.
     */
    public int mainResolutionWidth = 0;
    public int mainResolutionHeight = 0;
    public int subResolutionWidth = 0;
    public int subResolutionHeight = 0;
    public int maxResolutionWidth = 0;
    public int maxResolutionHeight = 0;
    public boolean isSubStreamEnable = false;

    /**
     * Volatile because OkHttp threads write these flags while callers read them.
     */
    private volatile boolean validated = false;
    private volatile boolean validating = false;
    private volatile boolean closed = false;

    public MJCamera(String ip, Handler handler) {
        this.ip = ip;
        // Without a handler, messages go to one created on the main looper.
        this.mHander = handler != null ? handler : new Handler(Looper.getMainLooper());
        // Max 255 until propertyinfo_cgi supplies MaxExpTimeS.
        exposure = new LeftSetting("1020", "Exposure", "AutoExp", 0, 255, exposureTime, 0, 1, false, autoExposure, 1);
        initValidate();
    }

    // ---- callbacks ----

    public interface BitmapCallback {
        void downloadFinish(Bitmap bitmap, String fileFullPath);
    }

    public interface AllStreamResolutionHandler {
        /** The current main resolution and the largest one the camera offers. */
        void getCurRes(int width, int height, int maxWidth, int maxHeight);
    }

    /**
     * Reply of a CGI command. A 2xx reply's {@code Key=Value} lines reach handleResult (on the
     * HTTP thread); another status or a transport failure is only logged unless overridden.
     */
    public abstract static class CameraCallback implements Callback {
        /**
         * Runs on OkHttp's callback thread, not on the main thread.
         */
        public abstract void handleResult(HashMap<String, String> hashMap);

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("MJCamera", "request " + call.request().url() + " failed: " + e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The response is closed in finally on every path. A RuntimeException from
            // handleResult is logged instead of escaping onto OkHttp's thread.
            try {
                if (!response.isSuccessful()) {
                    Log.e("MJCamera", "request " + call.request().url() + " answered " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                // A missing body parses as an empty string, so handleResult receives an empty map.
                handleResult(parseResult(body == null ? "" : body.string()));
            } catch (RuntimeException e) {
                Log.e("MJCamera", "reply of " + call.request().url() + " not handled: " + e);
            } finally {
                response.close();
            }
        }
    }

    /**
     * {@code Key=Value} lines into a map; blank lines and lines without "=" are skipped, keys and
     * values are trimmed and a value in double quotes loses them.
     */
    public static HashMap<String, String> parseResult(String body) {
        HashMap<String, String> map = new HashMap<>();
        for (String line : body.split("\r?\n")) {
            // eq <= 0 skips lines with no "=" and lines that start with "=". Example: "Contrast =
            // 50", then Name="cam", then "=x" gives {Contrast=50, Name=cam}.
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            // A lone quote character is kept, because stripping needs at least two characters.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // A key repeated in the answer keeps its last value.
            map.put(line.substring(0, eq).trim(), value);
        }
        return map;
    }

    // ---- CGI helpers ----

    public String getIP() {
        return ip;
    }

    public void updateIP(String ip) {
        // A new address must be validated again.
        this.ip = ip;
        initValidate();
    }

    /** {@code http://<ip>:8196/cgi-bin/<name>}; an ip that names its own port keeps it. */
    public String cgiFullUrl(String name) {
        String host = ip != null && ip.contains(":") ? ip : ip + ":" + HTTP_PORT;
        return "http://" + host + "/cgi-bin/" + name;
    }

    /** Adds the camera account to the parameters (made if null) and returns them. */
    public Map<String, String> addUserAndPwd(Map<String, String> params) {
        // A non-null map is changed in place; buildRequest passes its own copy, so callers' maps
        // stay untouched.
        Map<String, String> result = params != null ? params : new LinkedHashMap<String, String>();
        result.put("user", CGI_USER);
        result.put("pwd", CGI_PASSWORD);
        return result;
    }

    /** The URL with the parameters as its query, in their order; null values are left out. */
    public String attachHttpGetParams(String url, Map<String, String> params) {
        // A URL that OkHttp cannot parse is returned as it is, without any parameters or account.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // addQueryParameter percent-encodes keys and values.
                    builder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build().toString();
    }

    public Request buildRequest(String name, Map<String, String> params) {
        // The caller's parameters come first; user and pwd are appended after them unless the
        // caller already named them.
        Map<String, String> all = new LinkedHashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        return new Request.Builder().url(attachHttpGetParams(cgiFullUrl(name), addUserAndPwd(all))).build();
    }

    public void getCGI(String name, Callback callback) {
        getCGI(name, null, callback);
    }

    public void getCGI(String name, Map<String, String> params, Callback callback) {
        // enqueue returns at once, and the callback later runs on OkHttp's thread.
        client.newCall(buildRequest(name, params)).enqueue(callback);
    }

    /** A set command: the parameters with {@code action=set} unless they name an action. */
    public void setCGI(String name, Map<String, String> params, Callback callback) {
        Map<String, String> all = new LinkedHashMap<>();
        // Example: {Flip=1} becomes action=set&Flip=1&user=..&pwd=... A caller that names its own
        // action keeps it in its own position.
        if (params == null || !params.containsKey("action")) {
            all.put("action", "set");
        }
        if (params != null) {
            all.putAll(params);
        }
        client.newCall(buildRequest(name, all)).enqueue(callback);
    }

    /** A set command whose reply is only logged. */
    public void sendRequest(String name, Map<String, String> params) {
        // A failed or non-2xx reply is only logged by CameraCallback's defaults.
        setCGI(name, params, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                Log.i(TAG, name + " set: " + hashMap);
            }
        });
    }

    public void setVideoParameter(String key, int value) {
        Map<String, String> params = new LinkedHashMap<>();
        // Because action is already named, setCGI adds no second one.
        params.put("action", "set");
        params.put(key, String.valueOf(value));
        sendRequest("videoparameter_cgi", params);
    }

    /** The integer in the text (a decimal value is cut), or 0 when there is none. */
    public int stringToInt(String value) {
        // Examples: " 42 " gives 42; "12.7" gives 12 and "-3.9" gives -3, because the cast
        // truncates toward zero. "3000000000" gives 2147483647, because a float above the int
        // range casts to Integer.MAX_VALUE; "abc" and null give 0.
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Float.parseFloat(value.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    // ---- results to the handler ----

    private void sendToHandler(int what, Object obj) {
        // After close no message is sent, not even one from a reply still in flight.
        if (closed) {
            return;
        }
        Message message = mHander.obtainMessage(what, obj);
        mHander.sendMessage(message);
    }

    public void getVideoParamFinish() {
        sendToHandler(MJ_GET_VIDEO_PARAM_FINISH, null);
    }

    /** Size of the video the snapshot is taken from: the main stream's. */
    protected int getVideoResWidth() {
        // Returns the main stream's size as last read; 0 before any resolution reply.
        return mainResolutionWidth;
    }

    protected int getVideoResHeight() {
        return mainResolutionHeight;
    }

    public void getVideoResFinish() {
        sendToHandler(MJ_GET_VIDEO_RES_FINISH, null);
    }

    protected void getCameraSettingFinish() {
        sendToHandler(MJ_GET_CAMERA_SETTING_FINISH, null);
    }

    public void notifyCameraParameterSetFailed(String name) {
        sendToHandler(MJ_SET_PARAM_FAILED, name);
    }

    public void setBitmapCallback(BitmapCallback callback) {
        // Replaces any earlier callback.
        bitmapCallbackWeakReference = new WeakReference<>(callback);
    }

    /** Stops reporting: later replies no longer reach the handler. */
    public void close() {
        // Clears the validation flag first and sets closed before emptying the queue. A reply
        // arriving afterwards therefore finds closed set and cannot post a new message.
        finishValidate();
        // removeCallbacksAndMessages(null) drops every message and runnable still queued on this
        // handler.
        closed = true;
        mHander.removeCallbacksAndMessages(null);
    }

    // ---- camera validation ----

    /** Starts over: the camera at the (new) address has to be validated again. */
    public void initValidate() {
        validated = false;
        validating = false;
    }

    /**
     * Checks that the device is a camera this app drives: it must describe itself in
     * deviceinfo_cgi with a serial number and a firmware version. A device that answers without
     * them, or refuses the request, fails: message 150002 (the live view stops and the screen says
     * so). A device that cannot be reached is a connection failure, not a validation result; the
     * next getParams asks again. One check per address.
     */
    public void validateCamera() {
        // At most one check is in flight, and none is sent once one has passed for the current
        // address.
        if (validated || validating) {
            return;
        }
        // Set before enqueueing, so a second getParams during the request returns early.
        validating = true;
        getCGI("deviceinfo_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                String serial = hashMap.get("SerialNo");
                String firmware = hashMap.get("FirmwareVersion");
                // Both values must be present and non-empty; the pass is kept until initValidate
                // clears it.
                if (serial != null && !serial.isEmpty() && firmware != null && !firmware.isEmpty()) {
                    finishValidate();
                    validated = true;
                } else {
                    validationFailed();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Unreachable: only the flag is cleared, nothing is reported, and the next
                // validateCamera sends the request again.
                super.onFailure(call, e);
                validating = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx answer is a refusal and fails; a 2xx answer goes through the base
                // parser to handleResult.
                if (response.isSuccessful()) {
                    super.onResponse(call, response);
                } else {
                    response.close();
                    validationFailed();
                }
            }
        });
    }

    /**
     * validated stays false, so a later getParams checks again and can report 150002 again.
     */
    private void validationFailed() {
        Log.e(TAG, "camera validation failed at " + ip);
        finishValidate();
        sendToHandler(MJ_VALIDATE_CAMERA_FAILED, null);
    }

    /** Ends a running check. */
    public void finishValidate() {
        validating = false;
    }

    // ---- parameters ----

    /** Reads everything the parameter panel shows; each part reports 150000 when it arrives. */
    public void getParams() {
        // All requests are sent at once and do not wait for validation; their replies arrive in
        // any order. The handler gets up to four 150000 messages (limits, exposure, white balance,
        // video parameters) and one 150001.
        validateCamera();
        getCameraPropertyMax();
        getExposureTimeFromCam(null);
        getWhiteBalanceFromCam();
        getVideoParameter();
        getImageSetting();
    }

    public void getExposureTimeFromCam() {
        getExposureTimeFromCam(null);
    }

    /**
     * The runnable runs on OkHttp's thread, after the fields are updated and 150000 is queued.
     */
    public void getExposureTimeFromCam(final Runnable runnable) {
        getCGI("expparam_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readExposure(hashMap);
                getVideoParamFinish();
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    private void readExposure(HashMap<String, String> hashMap) {
        if (hashMap.get("AutoExp") != null) {
            // Exactly "auto" means automatic, and any other present value means manual; a missing
            // key keeps the previous value.
            autoExposure = "auto".equals(hashMap.get("AutoExp"));
        }
        if (hashMap.get("ExpTimeS") != null) {
            exposureTime = stringToInt(hashMap.get("ExpTimeS"));
        }
    }

    public void getWhiteBalanceFromCam() {
        getCGI("awbparam_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readWhiteBalance(hashMap);
                getVideoParamFinish();
            }
        });
    }

    private void readWhiteBalance(HashMap<String, String> hashMap) {
        if (hashMap.get("AutoAwb") != null) {
            // Same rule as AutoExp: exactly "auto" or not, and a missing key changes nothing.
            autoWhiteBalance = "auto".equals(hashMap.get("AutoAwb"));
        }
        if (hashMap.get("AwbRedS") != null) {
            whiteBalanceRed = stringToInt(hashMap.get("AwbRedS"));
        }
        if (hashMap.get("AwbGreenS") != null) {
            whiteBalanceGreen = stringToInt(hashMap.get("AwbGreenS"));
        }
        if (hashMap.get("AwbBlueS") != null) {
            whiteBalanceBlue = stringToInt(hashMap.get("AwbBlueS"));
        }
    }

    public void getVideoParameter() {
        getCGI("videoparameter_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readVideoParameters(hashMap);
                getVideoParamFinish();
            }
        });
    }

    /**
     * The videoparameter_cgi answer also carries the image settings, so this read updates flip,
     * mirror and rotation as well.
     */
    private void readVideoParameters(HashMap<String, String> hashMap) {
        if (hashMap.get("SubjectBrightness") != null) {
            subjectBrightness = stringToInt(hashMap.get("SubjectBrightness"));
        }
        if (hashMap.get("Contrast") != null) {
            contract = stringToInt(hashMap.get("Contrast"));
        }
        if (hashMap.get("Saturation") != null) {
            saturation = stringToInt(hashMap.get("Saturation"));
        }
        if (hashMap.get("Chroma") != null) {
            chroma = stringToInt(hashMap.get("Chroma"));
        }
        if (hashMap.get("Acutance") != null) {
            acutance = stringToInt(hashMap.get("Acutance"));
        }
        if (hashMap.get("Gamma") != null) {
            gammma = stringToInt(hashMap.get("Gamma"));
        }
        readImageSetting(hashMap);
    }

    private void readImageSetting(HashMap<String, String> hashMap) {
        if (hashMap.get("PowerFrequency") != null) {
            powerLine = stringToInt(hashMap.get("PowerFrequency"));
        }
        if (hashMap.get("StrongLight") != null) {
            strongLight = stringToInt(hashMap.get("StrongLight"));
        }
        if (hashMap.get("AntiFog") != null) {
            // Only exactly 1 turns these switches on; Rotate counts only 180, so 90 reads as not
            // rotated.
            antiFog = stringToInt(hashMap.get("AntiFog")) == 1;
        }
        if (hashMap.get("ColorToBlack") != null) {
            colorToBlack = stringToInt(hashMap.get("ColorToBlack")) == 1;
        }
        if (hashMap.get("Flip") != null) {
            isFlip = stringToInt(hashMap.get("Flip")) == 1;
        }
        if (hashMap.get("Mirror") != null) {
            isMirror = stringToInt(hashMap.get("Mirror")) == 1;
        }
        if (hashMap.get("Rotate") != null) {
            isRotate180 = stringToInt(hashMap.get("Rotate")) == 180;
        }
    }

    /** Reads flip, mirror, rotation and the switches (power line, anti-fog, black) → 150001. */
    public void getImageSetting() {
        // The same CGI as getVideoParameter, but only the image fields are read and 150001 is
        // reported.
        getCGI("videoparameter_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readImageSetting(hashMap);
                getCameraSettingFinish();
            }
        });
    }

    /** Applies the camera's limits (propertyinfo_cgi) to the sliders. */
    public void getCameraPropertyMax() {
        getCGI("propertyinfo_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                // Limits reach only items already in ETGlobal.items; before addVideoParams these
                // lookups are null and only the separate exposure item changes.
                applyMax(hashMap, "MaxSubjectBrightness", getBrightnessLeftSetting());
                applyMax(hashMap, "MaxContrast", getConstract());
                applyMax(hashMap, "MaxSaturation", getSaturationLeftSetting());
                applyMax(hashMap, "MaxChroma", getChromaLeftSetting());
                applyMax(hashMap, "MaxAcutance", getAcutanceLeftSetting());
                applyMax(hashMap, "MaxGamma", getGamma());
                applyMax(hashMap, "MaxExpTimeS", exposure);
                // The white balance limits are stored in fields and take effect when
                // newWhiteBalanceRed or newWhiteBalanceBlue next builds the item.
                if (hashMap.get("MaxAwbRedS") != null) {
                    maxWhiteBalanceRed = stringToInt(hashMap.get("MaxAwbRedS"));
                }
                if (hashMap.get("MinAwbRedS") != null) {
                    minWhiteBalanceRed = stringToInt(hashMap.get("MinAwbRedS"));
                }
                if (hashMap.get("MaxAwbBlueS") != null) {
                    maxWhiteBalanceBlue = stringToInt(hashMap.get("MaxAwbBlueS"));
                }
                if (hashMap.get("MinAwbBlueS") != null) {
                    minWhiteBalanceBlue = stringToInt(hashMap.get("MinAwbBlueS"));
                }
                getVideoParamFinish();
            }
        });
    }

    private void applyMax(HashMap<String, String> hashMap, String key, LeftSetting setting) {
        // A missing item or key leaves the current maximum.
        if (setting != null && hashMap.get(key) != null) {
            setting.mMaxValue = stringToInt(hashMap.get(key));
        }
    }

    /** Writes the value of item index of ETGlobal.items to the camera, by the item's key. */
    public void setCameraParam(int index) {
        // An index outside ETGlobal.items is ignored.
        if (index < 0 || index >= ETGlobal.items.size()) {
            return;
        }
        LeftSetting setting = ETGlobal.items.get(index);
        int value = setting.mCurrentValue;
        // mKey must not be null, because a switch on a null String throws NullPointerException.
        switch (setting.mKey) {
            case "SubjectBrightness":
                setBrightness(value);
                break;
            // The exposure item's key is AutoExp, but its value is the exposure time.
            case "AutoExp":
                setExposureTime(value);
                break;
            case "Gain":
                setGainToCam(value);
                break;
            // The white balance fields are stored here because the setAwb*ToCam methods only send.
            case "AwbRedS":
                whiteBalanceRed = value;
                setAwbRedToCam(value);
                break;
            case "AwbGreenS":
                whiteBalanceGreen = value;
                setAwbGreenToCam(value);
                break;
            case "AwbBlueS":
                whiteBalanceBlue = value;
                setAwbBlueToCam(value);
                break;
            case "Contrast":
                setContract(value);
                break;
            case "Saturation":
                setSaturation(value);
                break;
            case "Chroma":
                setChroma(value);
                break;
            case "Acutance":
                setAcutance(value);
                break;
            case "Gamma":
                setGammma(value);
                break;
            case "PowerFrequency":
                setPowerLine(value);
                break;
            case "StrongLight":
                setStrongLight(value);
                break;
            // AutoAwb, ColorToBlack and AntiFog items reach this branch; those switches go through
            // setAutoWhiteBalance, setBlack and setClairvoyanceFog.
            default:
                Log.w(TAG, "no command for " + setting.mKey);
                break;
        }
    }

    /**
     * Asks the camera to put one parameter back to its own default (resetparam_cgi with
     * Param=<key>); the reply carries the parameters as they are afterwards.
     */
    public void setCameraDefualtValue(LeftSetting setting) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Param", setting.mKey);
        // Sent as a plain get, so no action=set is added.
        getCGI("resetparam_cgi", params, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readAll(hashMap);
                // A null context is enough here, because updateVideoParams only copies fields into
                // items.
                updateVideoParams(null);
                getVideoParamFinish();
            }
        });
    }

    /** Puts every parameter back to the camera's defaults; the reply carries them. */
    public void resetParamDefault() {
        // No Param means every parameter. Unlike the single reset, this path does not copy the
        // fields into the items.
        getCGI("resetparam_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readAll(hashMap);
                getVideoParamFinish();
            }
        });
    }

    private void readAll(HashMap<String, String> hashMap) {
        readExposure(hashMap);
        readWhiteBalance(hashMap);
        readVideoParameters(hashMap);
    }

    /** Replays saved parameters; only CHCamera keeps them. */
    public void setSaveParam() {
    }

    public void setBrightness(int brightness) {
        subjectBrightness = brightness;
        // Stored first; the reply is only logged, so the field keeps the value sent, whether or
        // not the camera applied it.
        setVideoParameter("SubjectBrightness", brightness);
    }

    public void setExposureTime(int expTime) {
        exposureTime = expTime;
        // setExposureTimeToCam alone sends without storing; getExposureAfterSetAuto relies on the
        // stored value.
        setExposureTimeToCam(expTime);
    }

    public void setExposureTimeToCam(int expTime) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        params.put("ExpTimeS", String.valueOf(expTime));
        sendRequest("expparam_cgi", params);
    }

    public void setGainToCam(int gain) {
        // Gain is sent but not stored in any field.
        setVideoParameter("Gain", gain);
    }

    public void setAwbRedToCam(int value) {
        sendAwb("AwbRedS", value);
    }

    public void setAwbGreenToCam(int value) {
        sendAwb("AwbGreenS", value);
    }

    public void setAwbBlueToCam(int value) {
        sendAwb("AwbBlueS", value);
    }

    /**
     * White balance channels are sent without touching the fields; setCameraParam stores them
     * itself.
     */
    private void sendAwb(String key, int value) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        params.put(key, String.valueOf(value));
        sendRequest("awbparam_cgi", params);
    }

    public void setContract(int contract) {
        this.contract = contract;
        setVideoParameter("Contrast", contract);
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        setVideoParameter("Saturation", saturation);
    }

    public void setChroma(int chroma) {
        this.chroma = chroma;
        setVideoParameter("Chroma", chroma);
    }

    public void setAcutance(int acutance) {
        this.acutance = acutance;
        setVideoParameter("Acutance", acutance);
    }

    public void setGammma(int gammma) {
        this.gammma = gammma;
        setVideoParameter("Gamma", gammma);
    }

    public void setPowerLine(int powerLine) {
        this.powerLine = powerLine;
        setVideoParameter("PowerFrequency", powerLine);
    }

    public void setStrongLight(int strongLight) {
        this.strongLight = strongLight;
        setVideoParameter("StrongLight", strongLight);
    }

    public void setClairvoyanceFog(boolean enable) {
        antiFog = enable;
        setVideoParameter("AntiFog", enable ? 1 : 0);
    }

    public void setBlack(boolean enable) {
        colorToBlack = enable;
        setVideoParameter("ColorToBlack", enable ? 1 : 0);
    }

    public void setAutoExposure(boolean autoExposure) {
        this.autoExposure = autoExposure;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        params.put("AutoExp", autoExposure ? "auto" : "manual");
        sendRequest("expparam_cgi", params);
    }

    /** After a switch to manual the camera takes the slider's exposure; auto reads it back. */
    public void getExposureAfterSetAuto(boolean auto) {
        // Going automatic reads the camera's exposure back; going manual sends the stored
        // exposureTime. The brightness slider is enabled exactly when auto is true.
        if (auto) {
            getExposureTimeFromCam(null);
        } else {
            setExposureTimeToCam(exposureTime);
        }
        LeftSetting brightness = getBrightnessLeftSetting();
        if (brightness != null) {
            brightness.mIsSeekbarEnable = auto;
        }
    }

    public void setAutoWhiteBalance(boolean autoWhiteBalance) {
        this.autoWhiteBalance = autoWhiteBalance;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        params.put("AutoAwb", autoWhiteBalance ? "auto" : "manual");
        sendRequest("awbparam_cgi", params);
    }

    public boolean isAutoExposure() {
        return autoExposure;
    }

    public boolean isAutoWhiteBalance() {
        return autoWhiteBalance;
    }

    /**
     * Lower bound of the contrast, saturation and acutance items.
     */
    public int minParamValue() {
        return 1;
    }

    // ---- image orientation ----

    public void flip() {
        // Toggled before sending, so the field shows the new state at once; the reply then
        // confirms only this key.
        isFlip = !isFlip;
        sendImageSetting("Flip", isFlip ? 1 : 0);
    }

    public void mirror() {
        isMirror = !isMirror;
        sendImageSetting("Mirror", isMirror ? 1 : 0);
    }

    public void rotate180() {
        isRotate180 = !isRotate180;
        sendImageSetting("Rotate", isRotate180 ? 180 : 0);
    }

    public boolean isFlip() {
        return isFlip;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isRotate180() {
        return isRotate180;
    }

    private void sendImageSetting(String key, int value) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(key, String.valueOf(value));
        setCGI("videoparameter_cgi", params, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                // Answers to quick successive settings can arrive in any order; each takes only
                // its own key, so an earlier answer does not undo a later setting.
                HashMap<String, String> own = new HashMap<>();
                if (hashMap.get(key) != null) {
                    own.put(key, hashMap.get(key));
                }
                readImageSetting(own);
                // Each answer reports 150001, so quick toggles produce one message each.
                getCameraSettingFinish();
            }
        });
    }

    // ---- the parameter items (ETGlobal.items) ----

    public LeftSetting getLeftSettingByKey(String key) {
        // Returns the first item with the key, skipping items whose key is null; null when none
        // matches.
        for (LeftSetting setting : ETGlobal.items) {
            if (setting.mKey != null && setting.mKey.equals(key)) {
                return setting;
            }
        }
        return null;
    }

    public LeftSetting getExposure() {
        return exposure;
    }

    public LeftSetting getAutoWhiteBalance() {
        return getLeftSettingByKey("AutoAwb");
    }

    public LeftSetting getBrightnessLeftSetting() {
        return getLeftSettingByKey("SubjectBrightness");
    }

    public LeftSetting getWhiteBalanceRedLeftSetting() {
        return getLeftSettingByKey("AwbRedS");
    }

    public LeftSetting getWhiteBalanceGreenLeftSetting() {
        return getLeftSettingByKey("AwbGreenS");
    }

    public LeftSetting getWhiteBalanceBlueLeftSetting() {
        return getLeftSettingByKey("AwbBlueS");
    }

    public LeftSetting getConstract() {
        return getLeftSettingByKey("Contrast");
    }

    public LeftSetting getSaturationLeftSetting() {
        return getLeftSettingByKey("Saturation");
    }

    public LeftSetting getChromaLeftSetting() {
        return getLeftSettingByKey("Chroma");
    }

    public LeftSetting getAcutanceLeftSetting() {
        return getLeftSettingByKey("Acutance");
    }

    public LeftSetting getGamma() {
        return getLeftSettingByKey("Gamma");
    }

    /** Builds the parameter items into ETGlobal.items. */
    public void addVideoParams(Context context) {
        // Appends 15 items without clearing ETGlobal.items, so the list must be empty for one set
        // of items.
        List<LeftSetting> items = ETGlobal.items;
        items.add(newBrightness(context));
        items.add(newExposure(context));
        items.add(newAutoWhiteBalance(context));
        items.add(newWhiteBalanceRed(context));
        items.add(newWhiteBalanceGreen(context));
        items.add(newWhiteBalanceBlue(context));
        items.add(newConstract(context));
        items.add(newSaturation(context));
        items.add(newChroma(context));
        items.add(newAcutance(context));
        items.add(newGamma(context));
        items.add(newStrongLight(context));
        items.add(newBlack(context));
        items.add(newAntiFog(context));
        items.add(newPowerLine(context));
    }

    /** Copies the fields into the items. */
    public void updateVideoParams(Context context) {
        // Items that have not been built are skipped; the context is not used.
        exposure.mCurrentValue = exposureTime;
        exposure.mIsChecked = autoExposure;
        setCurrent(getBrightnessLeftSetting(), subjectBrightness);
        setCurrent(getWhiteBalanceRedLeftSetting(), whiteBalanceRed);
        setCurrent(getWhiteBalanceGreenLeftSetting(), whiteBalanceGreen);
        setCurrent(getWhiteBalanceBlueLeftSetting(), whiteBalanceBlue);
        setCurrent(getConstract(), contract);
        setCurrent(getSaturationLeftSetting(), saturation);
        setCurrent(getChromaLeftSetting(), chroma);
        setCurrent(getAcutanceLeftSetting(), acutance);
        setCurrent(getGamma(), gammma);
        setCurrent(getLeftSettingByKey("StrongLight"), strongLight);
        setCurrent(getLeftSettingByKey("PowerFrequency"), powerLine);
        LeftSetting auto = getAutoWhiteBalance();
        if (auto != null) {
            auto.mIsChecked = autoWhiteBalance;
        }
        LeftSetting black = getLeftSettingByKey("ColorToBlack");
        if (black != null) {
            black.mIsChecked = colorToBlack;
        }
        LeftSetting fog = getLeftSettingByKey("AntiFog");
        if (fog != null) {
            fog.mIsChecked = antiFog;
        }
    }

    private static void setCurrent(LeftSetting setting, int value) {
        if (setting != null) {
            setting.mCurrentValue = value;
        }
    }

    private static String text(Context context, int id, String fallback) {
        // A null context gives the English fallback, so items can be built without resources.
        return context != null ? context.getString(id) : fallback;
    }

    public LeftSetting newBrightness(Context context) {
        // Each item has a fixed id and a key; the key is what setCameraParam switches on and
        // getLeftSettingByKey finds.
        return new LeftSetting("1019", text(context, R.string.str_setting_subject_brightness, "Brightness"), "SubjectBrightness",
                0, 255, subjectBrightness, 0, 1, true, false, 1);
    }

    public LeftSetting newExposure(Context context) {
        // Reuses the current exposure maximum, so a limit read from propertyinfo_cgi survives a
        // rebuild.
        exposure = new LeftSetting("1020", text(context, R.string.str_setting_exposure, "Exposure"), "AutoExp",
                0, exposure.mMaxValue, exposureTime, 0, 1, false, autoExposure, 1);
        return exposure;
    }

    public LeftSetting newAutoWhiteBalance(Context context) {
        LeftSetting setting = new LeftSetting("1021", text(context, R.string.str_setting_auto_white_balance, "Auto white balance"), "AutoAwb",
                0, 1, 0, 0, 1, false, autoWhiteBalance, 2);
        setting.mDefaultChecked = true;
        return setting;
    }

    public LeftSetting newWhiteBalanceRed(Context context) {
        // Red and blue take their range from the propertyinfo_cgi fields; green stays 0..255.
        return new LeftSetting("1022", text(context, R.string.str_setting_white_balance_red, "Red"), "AwbRedS",
                minWhiteBalanceRed, maxWhiteBalanceRed, whiteBalanceRed, 0, 1, true, false, 2);
    }

    public LeftSetting newWhiteBalanceGreen(Context context) {
        return new LeftSetting("1023", text(context, R.string.str_setting_white_balance_green, "Green"), "AwbGreenS",
                0, 255, whiteBalanceGreen, 0, 1, true, false, 2);
    }

    public LeftSetting newWhiteBalanceBlue(Context context) {
        return new LeftSetting("1024", text(context, R.string.str_setting_white_balance_blue, "Blue"), "AwbBlueS",
                minWhiteBalanceBlue, maxWhiteBalanceBlue, whiteBalanceBlue, 0, 1, true, false, 2);
    }

    public LeftSetting newConstract(Context context) {
        return new LeftSetting("1025", text(context, R.string.str_setting_contrast, "Contrast"), "Contrast",
                minParamValue(), 100, contract, 0, 1, true, false, 3);
    }

    public LeftSetting newSaturation(Context context) {
        return new LeftSetting("1026", text(context, R.string.str_setting_saturation, "Saturation"), "Saturation",
                minParamValue(), 100, saturation, 0, 1, true, false, 3);
    }

    public LeftSetting newChroma(Context context) {
        // Hue runs 0..359.
        return new LeftSetting("1027", text(context, R.string.str_setting_chroma, "Hue"), "Chroma",
                0, 359, chroma, 0, 1, true, false, 3);
    }

    public LeftSetting newAcutance(Context context) {
        return new LeftSetting("1028", text(context, R.string.str_setting_acutance, "Sharpness"), "Acutance",
                minParamValue(), 100, acutance, 0, 1, true, false, 3);
    }

    public LeftSetting newGamma(Context context) {
        // The maximum is the gamma list's size minus one, so the value is an index into that list.
        return new LeftSetting("1029", text(context, R.string.str_setting_gamma, "Gamma"), "Gamma",
                0, CameraType.Companion.getGammaList().size() - 1, gammma, 0, 1, true, false, 3);
    }

    public LeftSetting newStrongLight(Context context) {
        return new LeftSetting("1030", text(context, R.string.str_setting_strong_light, "Strong light suppression"), "StrongLight",
                0, 100, strongLight, 0, 1, true, false, 4);
    }

    public LeftSetting newBlack(Context context) {
        return new LeftSetting("1031", text(context, R.string.str_setting_black, "Black and white"), "ColorToBlack",
                0, 1, 0, 0, 1, false, colorToBlack, 4);
    }

    public LeftSetting newAntiFog(Context context) {
        return new LeftSetting("1032", text(context, R.string.str_setting_anti_fog, "Anti-fog"), "AntiFog",
                0, 1, 0, 0, 1, false, antiFog, 4);
    }

    public LeftSetting newPowerLine(Context context) {
        return new LeftSetting("1033", text(context, R.string.str_setting_power_line, "Power line frequency"), "PowerFrequency",
                0, powerLineStringList.size() - 1, powerLine, 0, 1, true, false, 4);
    }

    // ---- streams and resolutions ----

    public void enableSubStream(boolean isEnable) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        // The camera takes "1" or "0"; readSubStream treats exactly "1" as on.
        params.put("enable", isEnable ? "1" : "0");
        sendRequest("substream_cgi", params);
    }

    /** Reads whether the camera's sub stream is on, and its size. */
    public void getEnableSubStream() {
        getCGI("substream_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                readSubStream(hashMap);
            }
        });
    }

    private void readSubStream(HashMap<String, String> hashMap) {
        if (hashMap.get("enable") != null) {
            isSubStreamEnable = "1".equals(hashMap.get("enable"));
        }
        // Example: "640x480" sets 640 and 480; a missing or unreadable size keeps the previous
        // one.
        int[] size = parseResolution(hashMap.get("Resolution"));
        if (size != null) {
            subResolutionWidth = size[0];
            subResolutionHeight = size[1];
        }
    }

    /**
     * Switches the main stream to res ("W*H", or "W*HF<fps>"), waiting for the camera's answer
     * (callers run it off the main thread), then reads the resolutions again.
     */
    public void changeResolution(String res) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "set");
        params.put("Resolution", res);
        // execute blocks until the answer or the timeouts, and try-with-resources closes the
        // response. A non-2xx code is only logged and the list is still re-read; a transport
        // failure returns without re-reading.
        try (Response response = client.newCall(buildRequest("mainresolution_cgi", params)).execute()) {
            Log.i(TAG, "changeResolution " + res + " answered " + response.code());
        } catch (IOException e) {
            Log.e(TAG, "changeResolution " + res + " failed: " + e);
            return;
        }
        getAllStreamResolution();
    }

    /**
     * "W x H" with any of the separators ×, X, x, * and an optional "F<fps>" suffix, as
     * {width, height, fps} (fps 0 when absent); null when the text is no resolution.
     */
    public static int[] parseResolution(String text) {
        if (text == null) {
            return null;
        }
        // Example: "1920*1080F30" splits into "1920" and "1080F30", then into "1080" and "30",
        // giving {1920,1080,30}. "1280x720" gives {1280,720,0}. "1920x" leaves one part and gives
        // null, and a lowercase "f" fails to parse and gives null.
        String[] parts = text.trim().split("[×Xx*]");
        if (parts.length != 2) {
            return null;
        }
        try {
            String[] heightAndFps = parts[1].trim().split("F");
            int fps = heightAndFps.length > 1 ? Integer.parseInt(heightAndFps[1].trim()) : 0;
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(heightAndFps[0].trim()), fps};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The camera's resolutions (mainresolution_cgi): entry 0 is the current main one. Fills
     * ETGlobal.mDips (one entry per offered resolution, the current one selected), the main and
     * largest size, then reports 544432 and 150005.
     */
    public void getAllStreamResolution() {
        client.newCall(buildRequest("mainresolution_cgi", null)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getAllStreamResolution failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // Nothing is reported for a non-2xx answer or a missing body; the body is read
                    // before the response is closed.
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    body = response.body().string();
                } finally {
                    response.close();
                }
                // Example: "1920*1080,1920*1080F30,1280*720F25" gives current {1920,1080}. Entry 1
                // is selected with id 1 and fps 30; entry 2 gets id 2 and fps 25. Entry 0 is
                // skipped, a missing fps becomes 30, and ids are list positions, so an unreadable
                // entry leaves a gap.
                String[] list = body.split(",");
                int[] current = parseResolution(list[0]);
                if (current == null) {
                    return;
                }
                // ETGlobal.mDips is cleared and refilled on OkHttp's thread.
                ETGlobal.mDips.clear();
                for (int i = 1; i < list.length; i++) {
                    int[] size = parseResolution(list[i]);
                    if (size != null) {
                        // Selection compares width and height only, so several entries of one size
                        // but different fps can all be selected.
                        boolean selected = size[0] == current[0] && size[1] == current[1];
                        ETGlobal.mDips.add(new RightDip(list[i].trim(), selected, true, size[0], size[1], size[2] > 0 ? size[2] : 30, i));
                    }
                }
                applyMainResolution(list, current);
                reportStreamSize();
                getVideoResFinish();
            }
        });
    }

    private void applyMainResolution(String[] list, int[] current) {
        mainResolutionWidth = current[0];
        mainResolutionHeight = current[1];
        for (String entry : list) {
            int[] size = parseResolution(entry);
            if (size != null) {
                // Width and height are maximised separately, so they can come from different
                // entries; entry 0 counts too.
                maxResolutionWidth = Math.max(maxResolutionWidth, size[0]);
                maxResolutionHeight = Math.max(maxResolutionHeight, size[1]);
            }
        }
    }

    private void reportStreamSize() {
        // Nothing is sent after close or while either main dimension is zero or less.
        if (closed || mainResolutionWidth <= 0 || mainResolutionHeight <= 0) {
            return;
        }
        // Example: 1920x1080 gives arg1 1920, arg2 1080 and obj 1.7777778. getData creates the
        // bundle when the message has none.
        Message message = mHander.obtainMessage(MJ_STREAM_SIZE, mainResolutionWidth, mainResolutionHeight,
                (float) mainResolutionWidth / (float) mainResolutionHeight);
        message.getData().putInt("com.talranex.max.resolution.width", maxResolutionWidth);
        message.getData().putInt("com.talranex.max.resolution.height", maxResolutionHeight);
        mHander.sendMessage(message);
    }

    /** The main stream's size (and the sub stream's), for cameras without the full list: 544432. */
    public void getMainStreamResolution() {
        client.newCall(buildRequest("mainresolution_cgi", null)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getMainStreamResolution failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    body = response.body().string();
                } finally {
                    response.close();
                }
                String[] list = body.split(",");
                int[] current = parseResolution(list[0]);
                if (current == null) {
                    return;
                }
                applyMainResolution(list, current);
                // The size is reported after a 2xx substream answer or a transport failure. A
                // non-2xx substream answer only logs, through CameraCallback, and reports nothing.
                getCGI("substream_cgi", new CameraCallback() {
                    @Override
                    public void handleResult(HashMap<String, String> hashMap) {
                        readSubStream(hashMap);
                        reportStreamSize();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportStreamSize();
                    }
                });
            }
        });
    }

    /**
     * Asks the camera at ip for its stream resolutions; the callback gets the first (current)
     * entry, or null when the camera does not answer.
     */
    public static void getAllStreamResolution(String ip, Function1<String, Unit> callback) {
        // A static variant that needs no camera instance; the callback runs on OkHttp's thread
        // with entry 0 trimmed, or with null.
        fetchResolutions(ip, new Function1<String[], Unit>() {
            @Override
            public Unit invoke(String[] list) {
                callback.invoke(list == null ? null : list[0].trim());
                return Unit.INSTANCE;
            }
        });
    }

    /** The same list for a screen that wants the sizes: current and largest; nothing on failure. */
    public static void getAllStreamResolution(String ip, AllStreamResolutionHandler handler) {
        fetchResolutions(ip, new Function1<String[], Unit>() {
            @Override
            public Unit invoke(String[] list) {
                // The handler is not called when there is no answer or entry 0 is not a
                // resolution.
                int[] current = list == null ? null : parseResolution(list[0]);
                if (current != null) {
                    int maxWidth = 0;
                    int maxHeight = 0;
                    for (String entry : list) {
                        int[] size = parseResolution(entry);
                        if (size != null) {
                            maxWidth = Math.max(maxWidth, size[0]);
                            maxHeight = Math.max(maxHeight, size[1]);
                        }
                    }
                    handler.getCurRes(current[0], current[1], maxWidth, maxHeight);
                }
                return Unit.INSTANCE;
            }
        });
    }

    private static void fetchResolutions(String ip, Function1<String[], Unit> done) {
        // A temporary instance only builds the URL with port and account; its handler receives
        // nothing.
        Request request = new MJCamera(ip, null).buildRequest("mainresolution_cgi", null);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("MJCamera", "getAllStreamResolution failed " + e.getMessage());
                done.invoke(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx answer, a missing body or a blank body becomes null.
                String body = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                response.close();
                done.invoke(body == null || body.trim().isEmpty() ? null : body.split(","));
            }
        });
    }

    // ---- device info and snapshot ----

    /** Reads the firmware version (deviceinfo_cgi): message 150003 with it as obj. */
    public void getDeviceInfo() {
        getCGI("deviceinfo_cgi", new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> hashMap) {
                String firmware = hashMap.get("FirmwareVersion");
                // A missing version is sent as an empty string.
                sendToHandler(MJ_GET_DEVICE_INFO, firmware == null ? "" : firmware);
            }
        });
    }

    /**
     * Takes a snapshot (bmp_cgi) into dir/name.jpg. With a bitmap callback the decoded picture
     * goes to it; otherwise message 16 carries the file's path. Message 15 when it fails.
     */
    public void download(String dir, String name) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("channel", "0");
        client.newCall(buildRequest("bmp_cgi", params)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "download failed: " + e);
                sendToHandler(MJ_DOWNLOAD_FAIL, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole picture is read into memory; a failed status or missing body
                    // counts as failure.
                    byte[] bytes = response.isSuccessful() && response.body() != null ? response.body().bytes() : null;
                    // Decoding first means that an answer which is not a picture fails before
                    // anything is saved.
                    Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        sendToHandler(MJ_DOWNLOAD_FAIL, null);
                        return;
                    }
                    String path = dir + File.separator + name + ".jpg";
                    BitmapCallback callback = bitmapCallbackWeakReference == null ? null : bitmapCallbackWeakReference.get();
                    // With a live callback the file is not written; the path is only passed along.
                    if (callback != null) {
                        callback.downloadFinish(bitmap, path);
                        return;
                    }
                    // The camera's bytes are written as received, replacing any file at the path;
                    // a write error is caught below and sends 15.
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        out.write(bytes);
                    }
                    sendToHandler(MJ_DOWNLOAD_FINISH, path);
                } catch (IOException e) {
                    Log.e(TAG, "download not saved: " + e);
                    sendToHandler(MJ_DOWNLOAD_FAIL, null);
                } finally {
                    // The response is closed on every path, including the callback branch.
                    response.close();
                }
            }
        });
    }
}
