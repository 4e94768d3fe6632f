/*
 * Tests CalibrationDataList's conversions from screen pixels to stream pixels to real lengths, its
 * rounding of scale-bar lengths, how it keeps the selection when an entry is deleted, and what it
 * reads from a saved file. The list's state is static and outlives each test, so every test that
 * touches it first calls Calibrations.reset. That call deletes the saved file, empties the list
 * and sets the stream and screen to one size. A test can then change the stream size with
 * updateCurSteamSize and check results within small float tolerances.
 */
package com.talranex.measure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalibrationDataListTest {

    @Test
    public void screenPixelsAreStreamPixelsAlongTheSideThePictureFills() throws Exception {
        // Stream and screen start equal, so only the screen size passed in differs: 1920 / 1280 =
        // 1.5, so 100 screen px are 150 stream px.
        Calibrations.reset(1920, 1080);
        // same shape: 1280x720 screen shows the 1920x1080 stream 1.5 times smaller
        assertEquals(150f, CalibrationDataList.getStreamPixelFromScreenPixel(100, 1280, 720), 0.01f);
        // square screen: the wider stream fills the width
        assertEquals(192f, CalibrationDataList.getStreamPixelFromScreenPixel(100, 1000, 1000), 0.01f);
        // Portrait 1080x1920 on a 1280x720 screen is limited by height: 1920 / 720 ≈ 2.667, so 100
        // px give 266.67.
        CalibrationDataList.updateCurSteamSize(1080, 1920);
        // portrait stream on a landscape screen fills the height
        assertEquals(266.67f, CalibrationDataList.getStreamPixelFromScreenPixel(100, 1280, 720), 0.01f);
    }

    @Test
    public void badInputOrUnknownSizesGiveZeroPixels() throws Exception {
        Calibrations.reset(1920, 1080);
        // A negative pixel, NaN, a zero screen side and an unknown (0x0) stream size are each
        // expected to give 0, not NaN or infinity.
        assertEquals(0f, CalibrationDataList.getStreamPixelFromScreenPixel(-1, 1280, 720), 0f);
        assertEquals(0f, CalibrationDataList.getStreamPixelFromScreenPixel(Float.NaN, 1280, 720), 0f);
        assertEquals(0f, CalibrationDataList.getStreamPixelFromScreenPixel(100, 0, 720), 0f);
        CalibrationDataList.updateCurSteamSize(0, 0);
        assertEquals(0f, CalibrationDataList.getStreamPixelFromScreenPixel(100, 1280, 720), 0f);
    }

    @Test
    public void calibrationMadeAtOneStreamSizeMeasuresAtAnother() throws Exception {
        // 1000 px = 100 µm on a 1920x1080 stream; now streaming 1280x720 on a 1280x720 screen
        Calibrations.reset(1280, 720);
        CalibrationDataList.CalibrationData c =
                new CalibrationDataList.CalibrationData("40X", "µm", 100f, 1000f, true, 1, 1920, 1080, 0, 0);
        // The calibration's pixels are rescaled to the current stream width: 1000 × 1280 / 1920 ≈
        // 666.67.
        assertEquals(666.67f, c.getPixelInStream(), 0.01f);
        // Screen and stream are both 1280 wide, so 200 screen px are 200 stream px: 200 / 666.67 ×
        // 100 = 30 µm.
        assertEquals(30f, c.getRealLength(200), 0.01f);
        assertEquals("30.0µm", c.getRealLengthFormattedString(200));
        // The inverse conversion: 30 µm back to 200 screen px.
        assertEquals(200f, c.getPixelInScreen(30f, 1280, 720), 0.01f);
        // The area is the product of the two sides: 30 µm × 30 µm = 900 µm².
        assertEquals("900.0µm²", c.getRealRectAreaFormattedString(200, 200));

        CalibrationDataList.CalibrationData zero =
                new CalibrationDataList.CalibrationData("none", "µm", 100f, 0f, true, 1, 1920, 1080, 0, 0);
        assertEquals(0f, zero.getRealLength(200), 0f);
        // With an unknown stream size, both the rescaled pixels and the lengths are expected to be
        // 0.
        CalibrationDataList.updateCurSteamSize(0, 0);
        assertEquals(0f, c.getPixelInStream(), 0f);
        assertEquals(0f, c.getRealLength(200), 0f);
    }

    @Test
    public void scaleBarLengthsRoundTo1Or5Or10TimesAPowerOfTen() {
        // Each case here is the nearest of 1, 5 or 10 times a power of ten: 1.6 → 1, 37 → 50, 81 →
        // 100, 0.037 → 0.05.
        assertEquals(1.0, CalibrationDataList.round(1.6), 1e-9);
        assertEquals(50.0, CalibrationDataList.round(37), 1e-9);
        assertEquals(100.0, CalibrationDataList.round(81), 1e-9);
        assertEquals(0.05, CalibrationDataList.round(0.037), 1e-9);
        // Zero and negative lengths give 0.
        assertEquals(0.0, CalibrationDataList.round(0), 0);
        assertEquals(0.0, CalibrationDataList.round(-3), 0);
    }

    @Test
    public void deletingAnEarlierCalibrationKeepsTheSelectedOne() throws Exception {
        Calibrations.reset(1920, 1080);
        // Loads the list as a restart would, from a saved file that reset has just deleted.
        CalibrationDataList.refreshData();
        for (String name : new String[]{"4X", "10X", "40X"}) {
            CalibrationDataList.add(new CalibrationDataList.CalibrationData(name, "µm", 100f, 1000f, true, 1, 1920, 1080, 0, 0));
        }
        // Deleting an entry before the selected one shifts the later entries down, and the
        // selection is expected to follow its calibration.
        CalibrationDataList.selectIndex(1);
        CalibrationDataList.delete(0);
        assertEquals("10X", CalibrationDataList.selected().name);
    }

    /** A calibration file that holds objects of another class is not read: the sample calibration stands in. */
    @Test
    public void aCalibrationFileOfOtherObjectsGivesTheSampleCalibration() throws Exception {
        Calibrations.reset(1920, 1080);
        // The directory may not exist yet, and reset only deletes the file.
        Calibrations.file().getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Calibrations.file()))) {
            // A serialized ArrayList of Date is readable, but its elements are not calibrations.
            out.writeObject(new ArrayList<>(Collections.singletonList(new Date(0))));
        }
        assertEquals("Sample", CalibrationDataList.refreshData().get(0).name);
    }
}
