/*
 * Keeps the app's length calibrations, where each one says that a known real length spans a number
 * of pixels at a given image size, and turns on-screen pixel distances into real lengths and
 * areas. dataList holds every saved calibration and is written to and read from a Java-serialized
 * file. refreshData rebuilds allDataList from it in a fixed order: it drops four fixed legacy
 * entries, merges bundled JSON calibrations once per key, then keeps only entries that match the
 * current and maximum stream sizes. The selected index lives in SharedPreferences under a key
 * built from calibrationPrefix and those sizes, and selection changes go to weakly held observers
 * and out as EventBus messages. updateCurSteamSize refreshes only after updateMaxSteamSize has set
 * a nonzero maximum and calibrationPrefix is non-empty.
 */
package com.talranex.measure;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.DoubleUtils;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CalibrationDataList implements Serializable {
    /**
     * Prefix of the SharedPreferences flag that records that bundled calibrations were already
     * merged for one calibration key.
     */
    private static final String addDefaultKey = "addDefaultKey_";
    private static final String CALIBRATION_LOG_TAG = "CalibrationDiag";
    // the classes that save() writes; read() refuses any other class in the file
    private static final List<String> SAVED_CLASSES = Arrays.asList(ArrayList.class.getName(),
            CalibrationData.class.getName(), Float.class.getName(), Number.class.getName(), Boolean.class.getName());
    /**
     * Every saved calibration, across all stream sizes, and the list that save() writes. It is
     * null until read() succeeds or data()/refreshData create it, so add() and the filters need
     * one of those calls first.
     */
    private static List<CalibrationData> dataList;
    /**
     * Serialization file location, set in the static block below.
     */
    private static String path = "";
    /**
     * The entries of dataList that fit the current stream, as the same object references. Indices
     * given to selectIndex, itemOfIndex and delete, and the stored selected index, all refer to
     * this list, not to dataList.
     */
    private static List<CalibrationData> allDataList;
    // used to rate-limit the pixel conversion warning
    private static long lastPixelWarningTime = -1000;

    static {
        // Picks app-zone storage when available, otherwise a folder named after the app on
        // external storage; save() creates the parent folders.
        path = ETGlobal.isZoneStorage() ? ETGlobal.appPath() + "/calibration.txt" :
                Environment.getExternalStorageDirectory() + "/" + ETVersion.getCurrentAppName() + "/calibration.txt";
        allDataList = new ArrayList<>();
        observers = new ArrayList<>();
        curStreamWidth = 0;
        curStreamHeight = 0;
        maxStreamWidth = 0;
        maxStreamHeight = 0;
    }

    /**
     * Weak references, so registered observers are not kept alive by this class; cleared ones are
     * pruned in notifyObservers.
     */
    static ArrayList<WeakReference<CalibrationObserver>> observers;
    /**
     * Stream sizes start at 0, and 0 makes every conversion below return 0 until
     * updateCurSteamSize and updateMaxSteamSize supply real values.
     */
    static float curStreamWidth,
            curStreamHeight,
            maxStreamWidth,
            maxStreamHeight;
    /**
     * Cached from ETGlobal at class load; only updateScreenSize changes it later, so it can differ
     * from the live ETGlobal values that the logs print beside it.
     */
    static float screenSizeWidth = ETGlobal.W, screenSizeHeight = ETGlobal.H;
    /**
     * Part of the selection and merge key; while it is empty, updateCurSteamSize skips refreshing.
     */
    public static String calibrationPrefix = "";

    static {
        Log.i(CALIBRATION_LOG_TAG, "init cachedScreen=" + screenSizeWidth + "x" + screenSizeHeight
                + " device=" + Build.MANUFACTURER + "/" + Build.MODEL
                + " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT);
    }

    /**
     * One calibration: length real units (in unit) span pixels pixels in an image of
     * imageWidthPixel by imageHeightPixel. A max image size of 0 matches any maximum stream size
     * in addFilterCalibration.
     */
    public static class CalibrationData implements Serializable {
        public static int[] decimalList = new int[]{0, 1, 2, 3};
        public String name;
        public String unit;
        public Float length;
        public Float pixels;
        public Boolean isSelected;
        public int decimalPlace;
        public Float imageWidthPixel = 1920f;
        public Float imageHeightPixel = 1080f;
        /**
         * The chained assignment leaves both max sizes at 0f.
         */
        public Float maxImageWidthPixel, maxImageHeightPixel = maxImageWidthPixel = 0f;
        public Boolean canDelete = true;

        public CalibrationData(String name, String unit, Float length, Float pixels,
                               Boolean isSelected, int decimalPlace, float image_width_pixel, float image_height_pixel,
                               float current_max_image_width_pixel, float current_max_image_height_pixel) {
            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "pixel " + pixels);
            this.name = name;
            this.unit = unit;
            this.length = length;
            this.pixels = pixels;
            this.isSelected = isSelected;
            this.decimalPlace = decimalPlace;
            this.imageWidthPixel = image_width_pixel;
            this.imageHeightPixel = image_height_pixel;
            this.maxImageWidthPixel = current_max_image_width_pixel;
            this.maxImageHeightPixel = current_max_image_height_pixel;

        }

        /***
         * equals will not compare isSelected
         * @param obj
         * @return
         */
        @Override
        public boolean equals(Object obj) {
            // Matches by name, unit, length, pixels, decimals and all four image sizes, ignoring
            // isSelected and canDelete. This is what lets add() recognise the sample and
            // addCorrectCalibration skip bundled entries already present. Any null field makes it
            // throw.
            if (obj instanceof CalibrationData) {
                CalibrationData other = (CalibrationData) obj;
                if (this.name.contentEquals(other.name)
                        && this.unit.contentEquals(other.unit)
                        && this.length.floatValue() == (other.length.floatValue())
                        && this.pixels.floatValue() == (other.pixels.floatValue())
                        && this.decimalPlace == (other.decimalPlace)
                        && this.imageWidthPixel.floatValue() == (other.imageWidthPixel.floatValue())
                        && this.imageHeightPixel.floatValue() == (other.imageHeightPixel.floatValue())
                        && this.maxImageWidthPixel.floatValue() == (other.maxImageWidthPixel.floatValue())
                        && this.maxImageHeightPixel.floatValue() == (other.maxImageHeightPixel.floatValue())
                        ) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Turns the allowed decimal-place choices into strings, here "0" to "3".
         */
        public static String[] getDecimalList() {
            String strs[] = new String[decimalList.length];
            for (int i = 0; i < decimalList.length; i++) {
                strs[i] = Integer.toString(decimalList[i]);
            }
            return strs;
        }

        public String getFormatedLength() {
            String str = ETGlobal.getFormatWidthString(this.length.floatValue(), this.decimalPlace);
            return str;
        }

        public String getFormatedPixel() {
            String str = ETGlobal.getFormatWidthString(getPixelInStream(), 0);
            return str;
        }

        /**
         * Scales the calibrated pixel count by height only, from the calibration image to the
         * current stream. Example: the sample's 2422 px at height 1944 on a 1080-high stream gives
         * 2422 / 1944 * 1080 ≈ 1345.6.
         */
        public float getPixelInStream() {
            if (curStreamWidth == 0 || curStreamHeight == 0 || imageWidthPixel == 0 || imageHeightPixel == 0)
                return 0;
            return pixels / imageHeightPixel * curStreamHeight;
        }

        public float getRealLength(float pixel) {
            return getRealLength(pixel, screenSizeWidth, screenSizeHeight);
        }

        /**
         * Maps a screen distance to stream pixels along the axis that fills the screen, then
         * scales it by length per calibrated stream pixel; pixelInScreen actually holds stream
         * pixels. Example: stream 1920x1080 (1.78) on screen 2400x1080 (2.22) uses height, so 500
         * px stays 500, and with the sample, 500 / 1345.6 * 1000 ≈ 371.6 µm.
         */
        public float getRealLength(float pixel, float screenWidth, float screenHeight) {
            if (curStreamWidth == 0 || curStreamHeight == 0 || screenWidth == 0 || screenHeight == 0 || pixels == 0) {
                return 0;
            }

            float pixelInStream = getPixelInStream();
            float pixelInScreen = 0;
            // When the stream is relatively wider than the screen, its width spans the screen
            // width, so width is the scaling axis; otherwise height is.
            if (curStreamWidth / curStreamHeight > screenWidth / screenHeight) {
                pixelInScreen = pixel / screenWidth * curStreamWidth;
            } else {
                pixelInScreen = pixel / screenHeight * curStreamHeight;
            }


            float res = pixelInScreen / pixelInStream * length;
            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "caltulate length: " + res);
            return res;
        }

        public String getRealLengthFormattedString(float pixel) {
            return getLengthFormattedString(getRealLength(pixel));
        }

        /**
         * Formats with the given decimal count and appends the unit with no space.
         */
        public String getLengthFormattedString(float length, int decimalPlacex) {
            return String.format("%s%s", ETGlobal.getFormatWidthString(length, decimalPlacex), unit);
        }

        public String getLengthFormattedString(float length) {
            return getLengthFormattedString(length, decimalPlace);
        }


        /**
         * Converts each side separately, so the result is in unit squared, as the formatter below
         * marks with ².
         */
        public float getRealRectArea(float pixelWidth, float pixelHeight) {
            return getRealLength(pixelWidth) * getRealLength(pixelHeight);
        }

        public String getRealRectAreaFormattedString(float pixelWidth, float pixelHeight) {
            return String.format("%s%s²", ETGlobal.getFormatWidthString(getRealRectArea(pixelWidth, pixelHeight), decimalPlace), unit);
        }

        /**
         * Treats the given screen distance as the radius.
         */
        public float getRealCircleArea(float pixelWidth) {
            double r = getRealLength(pixelWidth);
            return (float) (Math.PI * r * r);
        }

        public String getRealCircleAreaFormattedString(float pixelWidth) {
            return String.format("%s%s²", ETGlobal.getFormatWidthString(getRealCircleArea(pixelWidth), decimalPlace), unit);
        }

        /**
         * Inverse of getRealLength: a real length becomes stream pixels in proportion to the
         * calibration, then screen pixels on the same fitting axis. Example: 100 µm with the
         * sample on a 1080-high stream is 100 / 1000 * 1345.6 ≈ 134.6 stream px, which stays 134.6
         * on a 2400x1080 screen.
         */
        public float getPixelInScreen(float length, float screenWidth, float screenHeight) {
            if (curStreamWidth == 0 || curStreamHeight == 0 || screenWidth == 0 || screenHeight == 0 || pixels == 0) {
                return 0;
            }
            float pixelInStream = getPixelInStream();
            float pixelInScreen = 0;
            float fitPixelInStream = length / this.length * pixelInStream;
            if (curStreamWidth / curStreamHeight > screenWidth / screenHeight) {
                pixelInScreen = fitPixelInStream / curStreamWidth * screenWidth;
            } else {
                pixelInScreen = fitPixelInStream / curStreamHeight * screenHeight;
            }

            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "caltulate length: " + length);
            return pixelInScreen;
        }
    }

    public static float getStreamPixelFromScreenPixel(float pixel) {
        return getStreamPixelFromScreenPixel(pixel, screenSizeWidth, screenSizeHeight);
    }

    /**
     * Same axis choice as getRealLength, but it rejects NaN, infinite and negative input and
     * non-positive sizes, returning 0 and logging at most once a second. Example: stream 1920x1080
     * on screen 1280x1024 uses width, so 100 screen px gives 100 / 1280 * 1920 = 150.
     */
    public static float getStreamPixelFromScreenPixel(float pixel, float screenWidth, float screenheight) {
        if (!isFinite(pixel)
                || pixel < 0
                || !isPositiveFinite(screenWidth)
                || !isPositiveFinite(screenheight)
                || !isPositiveFinite(curStreamWidth)
                || !isPositiveFinite(curStreamHeight)) {
            logInvalidPixelConversion("invalid input or dimensions", pixel, screenWidth, screenheight);
            return 0;
        }

        float pixelInStream;
        if (curStreamWidth / curStreamHeight > screenWidth / screenheight) {
            pixelInStream = pixel / screenWidth * curStreamWidth;
        } else {
            pixelInStream = pixel / screenheight * curStreamHeight;
        }
        // Guards against a quotient that still overflows or turns NaN despite the checks above.
        if (!isFinite(pixelInStream) || pixelInStream < 0) {
            logInvalidPixelConversion("invalid conversion result=" + pixelInStream, pixel, screenWidth, screenheight);
            return 0;
        }

        return pixelInStream;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static boolean isPositiveFinite(float value) {
        return isFinite(value) && value > 0;
    }

    /**
     * Uses uptime, not wall-clock time, so clock changes can't suppress or flood warnings; calls
     * within 1000 ms of the last logged one are dropped.
     */
    private static void logInvalidPixelConversion(String reason, float pixel, float screenWidth, float screenheight) {
        long now = SystemClock.uptimeMillis();
        if (now - lastPixelWarningTime < 1000) {
            return;
        }
        lastPixelWarningTime = now;
        Log.w(CALIBRATION_LOG_TAG, "pixel conversion rejected: " + reason
                + " screenPixel=" + pixel
                + " screen=" + screenWidth + "x" + screenheight
                + " cachedScreen=" + screenSizeWidth + "x" + screenSizeHeight
                + " globalScreen=" + ETGlobal.W + "x" + ETGlobal.H
                + " stream=" + curStreamWidth + "x" + curStreamHeight);
    }

    public static float getMaxStreamWidth() {
        return maxStreamWidth;
    }

    public static float getMaxStreamHeight() {
        return maxStreamHeight;
    }

    /**
     * Non-positive, NaN or infinite sizes leave the cached size unchanged and log a Throwable, so
     * the caller's stack shows up in the log.
     */
    public static void updateScreenSize(float width, float height) {
        Log.i(CALIBRATION_LOG_TAG, "updateScreenSize old=" + screenSizeWidth + "x" + screenSizeHeight
                + " new=" + width + "x" + height + " globalScreen=" + ETGlobal.W + "x" + ETGlobal.H);
        if (isPositiveFinite(width) && isPositiveFinite(height)) {
            screenSizeWidth = width;
            screenSizeHeight = height;
            return;
        }
        Log.w(CALIBRATION_LOG_TAG, "updateScreenSize rejected invalid dimensions", new Throwable("screen size update caller"));
    }

    /**
     * Writes the whole dataList, including isSelected flags, over the file. Failures are printed
     * and swallowed, so callers can't tell whether the save succeeded.
     */
    public static void save() {
        ObjectOutputStream out = null;
        try {
            File outFile = new File(path);
            outFile.getParentFile().mkdirs();

            out = new ObjectOutputStream(
                    new FileOutputStream(outFile));
            out.writeObject(dataList);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {

                }
            }
        }
    }

    /**
     * Clears dataList before read(), so if the file can't be read, the in-memory entries are lost
     * and the list stays empty. The order matters: legacy removal and the bundled merge both work
     * on dataList before addFilterCalibration copies matching entries into allDataList.
     */
    public static List<CalibrationData> refreshData() {
        if (dataList != null) {
            dataList.clear();
        }
        read();
        CalibrationData data = null;
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        allDataList.clear();
        try {
            removeOldCalibration();
            addCorrectCalibration();
            addFilterCalibration();
            // allDataList is never null here. When no entry fits the stream, the sample is shown;
            // it goes into allDataList only, so save() does not write it.
            if (allDataList == null || allDataList.size() == 0) {
                data = getSampleData();
                allDataList.add(data);
            }


            SharedPreferences share = KoPaApplication.getAppContext().getSharePreference();
            // A stored index still in range wins: only that entry is marked selected, and nothing
            // is saved.
            int selectedIndex = share.getInt(getCalibraationKey(), -1);
            if (selectedIndex >= 0 && selectedIndex < allDataList.size()) {
                for (int i = 0; i < allDataList.size(); i++) {
                    allDataList.get(i).isSelected = i == selectedIndex;
                }
                data = allDataList.get(selectedIndex);
            } else {
                // keep only the first selected item, or select the first one
                int j = -1;
                for (int i = 0; i < allDataList.size(); i++) {
                    if (j == -1) {
                        if (allDataList.get(i).isSelected) {
                            j = i;
                        }
                    } else {
                        allDataList.get(i).isSelected = false;
                    }
                }
                // Because the sample guarantees at least one entry, j always ends at 0 or above,
                // so a valid index is stored.
                if (j == -1 && allDataList.size() > 0) {
                    allDataList.get(0).isSelected = true;
                    j = 0;
                }

                if (j != -1) {
                    data = allDataList.get(j);
                }
                share.edit().putInt(getCalibraationKey(), j).apply();
                save();

            }
            // Observers hear first, then EventBus message 9013. Any exception in the steps above
            // is printed and the partly built allDataList is returned.
            notifyObservers(data);
            Message msg = new Message();
            msg.what = 9013;
            EventBus.getDefault().post(msg);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return allDataList;
    }

    /**
     * Walks backwards so that remove(i) on a cleared reference doesn't shift entries not yet
     * visited.
     */
    private static void notifyObservers(CalibrationData data) {
        if (!observers.isEmpty()) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                WeakReference<CalibrationObserver> ob = observers.get(i);
                if (ob.get() == null) {
                    observers.remove(i);

                } else {
                    ob.get().calibrationDidSelected(data);
                }
            }
        }

    }

    /**
     * 1000 µm across 2422 px at 2592x1944 with max sizes 0, so it fits any max stream size but
     * only a 2592x1944 current stream; add() relies on these exact values to recognise it.
     */
    private static CalibrationData getSampleData() {
        CalibrationData data = new CalibrationData("Sample", "µm",
                1000f,
                2422f, false, 2, 2592f, 1944f, 0, 0);
        return data;
    }

    // merges the bundled calibrations for the current key once
    private static void addCorrectCalibration() {
        KoPaApplication app = KoPaApplication.getAppContext();
        String key = getCalibraationKey();
        String keyForsd = addDefaultKey + key;
        SharedPreferences share = app.getSharePreference();
        // The flag is set at the end even when nothing was merged, including lab builds and keys
        // missing from the JSON, so each key is tried only once.
        boolean canAdd = share.getBoolean(keyForsd, false);
        if (canAdd) {
            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "will not addCorrectCalibration: " + key);
            return;
        }
        String json = ETTool.loadRawFileString(app, R.raw.calibrations);
        Type type = new TypeToken<HashMap<String, HashMap<String, ArrayList<CalibrationData>>>>() {
        }.getType();
        Gson gson = new Gson();
        // The outer JSON key comes from ETVersion.getCalibrationKey() and the inner key is the
        // stream-based key. A missing or unparsable file throws into refreshData's catch before
        // the flag is set, so the merge is retried on the next refresh.
        HashMap<String, HashMap<String, ArrayList<CalibrationData>>> map = gson.fromJson(json, type);
        HashMap<String, ArrayList<CalibrationData>> mapx = map.get(ETVersion.getCalibrationKey());
        if (mapx != null && !mapx.isEmpty() && !ETVersion.isLab()) {
            ArrayList<CalibrationData> dataListx = mapx.get(key);
            if (dataListx != null) {
                for (int i = 0; i < dataListx.size(); i++) {
                    CalibrationData data = dataListx.get(i);

                    boolean alreadyListed = false;
                    // Skips bundled entries equal to a saved one, so repeated merges don't
                    // duplicate them.
                    for (int j = 0; j < dataList.size(); j++) {
                        if (dataList.get(j).equals(data)) {
                            alreadyListed = true;
                            break;
                        }
                    }
                    if (!alreadyListed) {
                        dataList.add(data);

                    }
                }
            }
            save();
        }
        share.edit().putBoolean(keyForsd, true).apply();
    }


    /**
     * Example: prefix "A", current stream 1920x1080 and max 2592x1944 give "A1920*1080/2592*1944";
     * %.0f rounds fractional sizes.
     */
    private static String getCalibraationKey() {
        String key = String.format("%s%.0f*%.0f/%.0f*%.0f", calibrationPrefix,
                curStreamWidth, curStreamHeight, maxStreamWidth, maxStreamHeight);
        return key;
    }

    /**
     * Removes four specific legacy entries by their exact values, iterating backwards so removals
     * don't skip entries, and saves only if one was removed.
     */
    private static void removeOldCalibration() {
        boolean needSave = false;
        for (int i = dataList.size() - 1; i >= 0; i--) {
            CalibrationData data = dataList.get(i);
            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "data:" + data.name + " pixel:" + data.pixels);
            if (data.name.contentEquals("CX23_4X") && data.unit.contentEquals("µm") && data.length.floatValue() == 1000f &&
                    data.pixels.floatValue() == 903f && data.decimalPlace == 2 && data.imageWidthPixel.floatValue() == 2592 &&
                    data.imageHeightPixel.floatValue() == 1944) {
                dataList.remove(i);
                needSave = true;
            }
            if (data.name.contentEquals("CX23_10X") && data.unit.contentEquals("µm") && data.length.floatValue() == 1000f &&
                    data.pixels.floatValue() == 2270f && data.decimalPlace == 2 && data.imageWidthPixel.floatValue() == 2592 &&
                    data.imageHeightPixel.floatValue() == 1944) {
                dataList.remove(i);
                needSave = true;
            }
            if (data.name.contentEquals("CX23_40X") && data.unit.contentEquals("µm") && data.length.floatValue() == 100f &&
                    data.pixels.floatValue() == 1870f && data.decimalPlace == 2 && data.imageWidthPixel.floatValue() == 2592 &&
                    data.imageHeightPixel.floatValue() == 1944) {
                dataList.remove(i);
                needSave = true;
            }
            if (data.name.contentEquals("CX23_100X") && data.unit.contentEquals("µm") && data.length.floatValue() == 100f &&
                    data.pixels.floatValue() == 2371f && data.decimalPlace == 2 && data.imageWidthPixel.floatValue() == 2592 &&
                    data.imageHeightPixel.floatValue() == 1944) {
                dataList.remove(i);
                needSave = true;
            }

        }
        if (needSave) {
            save();
        }
    }

    /**
     * Loads and filters only while dataList is null; later calls return the cached allDataList
     * without refiltering. This path skips legacy removal, the bundled merge and the sample.
     */
    public static List<CalibrationData> data() {
        if (dataList == null) {
            read();
            KoPaApplication app = KoPaApplication.getAppContext();
            app.getSharePreference().getBoolean("com.talranex.add.zd.calibration", false);
            // The condition reduces to dataList == null, creating an empty list when read()
            // failed.
            if ((dataList == null || dataList.size() == 0) && dataList == null) {
                dataList = new ArrayList<>();
            }
            allDataList.clear();
            addFilterCalibration();
        }
        return allDataList;
    }

    public static int dataCount() {
        return allDataList != null ? allDataList.size() : 0;
    }

    /**
     * Falls back in order: the stored index, then the first isSelected entry from data(), then the
     * first entry, and finally null when allDataList is empty.
     */
    public static CalibrationData selected() {
        SharedPreferences share = KoPaApplication.getAppContext().getSharePreference();
        int selectedIndex = share.getInt(getCalibraationKey(), -1);
        if (selectedIndex >= 0 && selectedIndex < allDataList.size()) {
            return allDataList.get(selectedIndex);
        }
        for (CalibrationData d : CalibrationDataList.data()) {
            if (d.isSelected) {
                return d;
            }
        }

        if (allDataList != null && allDataList.size() > 0) {
            return allDataList.get(0);
        }


        return null;
    }

    /**
     * On success, dataList is replaced by the file's list; on any failure it keeps its previous
     * value.
     */
    @SuppressWarnings("unchecked")
    public static void read() {
        ObjectInputStream oi = null;
        FileInputStream fi = null;
        try {
            com.hezb.hplayer.util.Log.e(CalibrationDataList.class.getSimpleName(), new File(path).getAbsolutePath() + "<---");
            fi = new FileInputStream(new File(path));
            oi = new ObjectInputStream(fi) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejects a class before it is loaded, so a file naming any other class fails
                    // as a read error.
                    if (!SAVED_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a saved calibration class");
                    }
                    return super.resolveClass(desc);
                }
            };
            dataList = (List<CalibrationData>) oi.readObject();
            com.hezb.hplayer.util.Log.e(CalibrationDataList.class.getSimpleName(), "data list " + dataList.size());
        } catch (Exception e) {
            com.hezb.hplayer.util.Log.e(CalibrationDataList.class.getSimpleName(), "read error " + e.getMessage());
            e.printStackTrace();
        } finally {
            // If the ObjectInputStream constructor threw, only the raw file stream exists and is
            // closed directly; otherwise closing oi also closes fi.
            if (oi == null && fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oi != null) {
                try {
                    oi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An out-of-range index clears every selection and stores nothing, yet still saves. Since
     * allDataList shares objects with dataList, the changed isSelected flags reach the file.
     */
    public static void selectIndex(int index) {
        CalibrationData data;
        for (int i = 0; i < allDataList.size(); i++) {
            data = allDataList.get(i);
            data.isSelected = i == index;
            if (data.isSelected) {
                notifyObservers(data);

                KoPaApplication.getAppContext().getSharePreference().edit().putInt(getCalibraationKey(), index).apply();
                Message msg = new Message();
                msg.what = 9013;
                EventBus.getDefault().post(msg);

            }
        }
        save();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside allDataList.
     */
    public static CalibrationData itemOfIndex(int index) {
        return allDataList.get(index);
    }

    public static void add(CalibrationData data) {
        // A list holding only the sample is treated as having no real entries, so the sample is
        // dropped.
        if (dataList.size() == 1 && dataList.get(0).equals(getSampleData())) {
            dataList.clear();
        }
        dataList.add(data);
        save();
        refreshData();
        // The last filtered entry is the new one only when its image and max sizes fit the current
        // stream; otherwise some other entry, if any, gets selected.
        selectIndex(allDataList.size() - 1);
    }

    /**
     * Float fields unbox in these comparisons; a max size of 0 means any. Example: an entry at
     * 1920x1080 with max 0x0 passes for current 1920x1080 and max 2592x1944; at 2592x1944 it is
     * only logged.
     */
    private static void addFilterCalibration() {
        for (CalibrationData data : dataList) {
            if ((data.maxImageWidthPixel == 0 || data.maxImageWidthPixel == maxStreamWidth) &&
                    (data.maxImageHeightPixel == 0 || data.maxImageHeightPixel == maxStreamHeight) &&
                    data.imageWidthPixel == curStreamWidth && data.imageHeightPixel == curStreamHeight) {
                allDataList.add(data);
            } else {
                com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "not add filter calibration max: " + data.name +
                        " " + data.maxImageWidthPixel + " " + data.maxImageHeightPixel + " " + maxStreamWidth + " " + maxStreamHeight);
                com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "not add filter calibration cur: " + data.name +
                        " " + data.imageWidthPixel + " " + data.imageHeightPixel + " " + curStreamWidth + " " + curStreamHeight);
            }
        }
    }

    public static void delete(int index) {
        CalibrationData item = allDataList.get(index);
        CalibrationData current = selected();
        // Identity comparison, which works because selected() returns an element of allDataList.
        Boolean selected = item == current;

        dataList.remove(item);
        allDataList.remove(index);
        if (selected) {
            selectIndex(0);
        } else {
            // Removing an entry shifts later indices, so the stored index is rewritten. Example:
            // selected at 3, deleting 1 stores 2.
            KoPaApplication.getAppContext().getSharePreference().edit().putInt(getCalibraationKey(), allDataList.indexOf(current)).apply();
            CalibrationDataList.save();
        }
    }

    /**
     * Only stores the size; the next updateCurSteamSize uses it for the refresh condition and the
     * key.
     */
    public static void updateMaxSteamSize(float width, float height) {
        maxStreamWidth = width;
        maxStreamHeight = height;
        com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "recv new max size " + maxStreamWidth + " " + maxStreamHeight);
    }

    public static void updateCurSteamSize(float width, float height) {
        Log.i(CALIBRATION_LOG_TAG,
                "updateCurSteamSize old=" + curStreamWidth + "x" + curStreamHeight
                        + " new=" + width + "x" + height
                        + " cachedScreen=" + screenSizeWidth + "x" + screenSizeHeight
                        + " globalScreen=" + ETGlobal.W + "x" + ETGlobal.H);
        com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "recv new size " + width + " " + height + " max:" + maxStreamWidth + " " + maxStreamHeight);
        curStreamWidth = width;
        curStreamHeight = height;
        // refresh only once the max size and the prefix are known
        if (maxStreamWidth > 0 && maxStreamHeight > 0 && !TextUtils.isEmpty(calibrationPrefix)) {
            refreshData();
        } else {
            com.hezb.hplayer.util.Log.i(CalibrationDataList.class.getSimpleName(), "not refresh data " + maxStreamWidth + " " + maxStreamHeight + " " + calibrationPrefix);
        }

        // Message 9021 is posted whether or not a refresh happened.
        Message message = new Message();
        message.what = 9021;
        EventBus.getDefault().post(message);

    }

    /**
     * Rounds a positive value to 1, 5 or 10 times a power of ten, and gives 0 for non-positive
     * input. Example: 37 becomes 4 after round(3.7), then 40, then 4 with mul 10; moreRound(4) = 5
     * gives 50. For 0.37, scaling gives 37, round gives 40, /100 gives 0.4, then 4, giving 5 / 10
     * = 0.5.
     */
    public static double round(double res) {
        if (res <= 0) {
            return 0;
        }
        double mul = 1;
        // Scales values below 10 up so the next step keeps two significant digits, remembering the
        // factor in mul.
        while (res < 10) {
            mul *= 10;
            res = DoubleUtils.mul(res, 10.0);
        }
        res = Math.round(DoubleUtils.div(res, 10, 5));
        res = DoubleUtils.mul(res, 10);
        res = DoubleUtils.div(res, mul, 5);

        if (res >= 10) {
            res = DoubleUtils.div(res, 10, 5);
            mul = 10;
            while (res >= 10) {
                res = DoubleUtils.div(res, 10, 5);
                mul *= 10;
            }
            res = moreRound(res);
            return DoubleUtils.mul(res, mul);
        } else if (res < 1) {
            com.hezb.hplayer.util.Log.i("CALIBRATION", "firres " + res);
            double mul1 = 1;
            while (res < 1) {
                res = DoubleUtils.mul(res, 10.0);
                mul1 *= 10;
            }
            com.hezb.hplayer.util.Log.i("CALIBRATION", "after while " + res);
            res = moreRound(res);
            com.hezb.hplayer.util.Log.i("CALIBRATION", "after round " + res);
            res = DoubleUtils.div(res, mul1, 5);
            com.hezb.hplayer.util.Log.i("CALIBRATION", "final res" + res);
            return res;

        } else {
            res = moreRound(res);
            return res;
        }
    }

    /**
     * Snaps a value in [1, 10) to a step: below 3 gives 1, below 8 gives 5, else 10. Example: 4
     * gives 5.
     */
    public static double moreRound(double res) {
        if (res < 3) {
            res = 1;
        } else if (res < 8) {
            res = 5;
        } else {
            res = 10;
        }
        return res;
    }

    /**
     * Called with the selected entry by refreshData and selectIndex, on the thread that made the
     * change.
     */
    public interface CalibrationObserver {
        void calibrationDidSelected(CalibrationData data);
    }
}
