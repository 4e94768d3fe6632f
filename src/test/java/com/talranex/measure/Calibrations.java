package com.talranex.measure;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** Test helper: CalibrationDataList's state as after a restart (statics survive between tests). */
public class Calibrations {
    /** Forgets the list in memory, as a restart does; the saved file stays. */
    public static void restart() throws Exception {
        Field data = CalibrationDataList.class.getDeclaredField("dataList");
        data.setAccessible(true);
        data.set(null, null);
        Field all = CalibrationDataList.class.getDeclaredField("allDataList");
        all.setAccessible(true);
        ((List<?>) all.get(null)).clear();
    }

    /** The file that CalibrationDataList saves to and reads. */
    public static File file() throws Exception {
        Field path = CalibrationDataList.class.getDeclaredField("path");
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    /** No saved calibrations, stream and screen both width x height. */
    public static void reset(float width, float height) throws Exception {
        file().delete();
        restart();
        CalibrationDataList.calibrationPrefix = "";
        CalibrationDataList.updateMaxSteamSize(0, 0);
        CalibrationDataList.updateCurSteamSize(width, height);
        CalibrationDataList.updateScreenSize(width, height);
    }
}
