/*
 * Checks QRCodeResult's round trip through the export payload, a QR picture made by QRCodeUtil and
 * read by ZXing, and SharedPreferences.
 */
package com.talranex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talranex.common.tools.QRCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCodeResultTest {
    /**
     * The export's chain: the camera's fields become the payload, the payload a QR picture, and
     * what a reader gets from the picture reads back as the same fields, separators and non-ASCII
     * names included; the saved payload reads back too, and none saved gives empty fields.
     */
    @Test
    public void payloadSurvivesTheQRPictureAndTheSettings() throws Exception {
        // An empty payload is expected to give empty fields and no multi-live type.
        QRCodeResult qr = new QRCodeResult("");
        assertFalse(qr.isMultiLive());
        assertEquals("", qr.camIP);
        // The ';', ':', '\\', space and CJK characters check that the encoding keeps the fields
        // apart and keeps non-ASCII text.
        qr.routerSSID = "Lab;5G:\\ 显微镜";
        qr.camSSID = qr.routerSSID;
        qr.routerPWD = "12345678";
        qr.camPWD = "12345678";
        qr.camType = 89;
        qr.camIP = "127.0.0.1";
        qr.liveType = QRCodeResult.LiveType.newFromString("multi");
        String payload = qr.toSimpleFormatAndCaserEncry();
        // The payload is expected not to carry the address as plain text.
        assertFalse(payload.contains("127.0.0.1"));

        Bitmap picture = QRCodeUtil.createQRCodeBitmap(payload, 300, 300);
        // getPixels fills the ARGB values row by row, with a stride of 300, and RGBLuminanceSource
        // takes them in that layout.
        int[] pixels = new int[300 * 300];
        picture.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(300, 300, pixels)))).getText();
        // What ZXing reads from the picture must match the payload string exactly.
        assertEquals(payload, read);

        QRCodeResult back = new QRCodeResult(read);
        assertEquals(qr.routerSSID, back.routerSSID);
        assertEquals(qr.camSSID, back.camSSID);
        assertEquals("12345678", back.routerPWD);
        assertEquals("12345678", back.camPWD);
        assertEquals(89, back.camType);
        assertEquals("127.0.0.1", back.camIP);
        assertTrue(back.isMultiLive());

        SharedPreferences save = RuntimeEnvironment.getApplication().getSharedPreferences("UCamInfo", Context.MODE_PRIVATE);
        // Changing the address before saving proves the read-back value comes from the save, not
        // from the payload.
        back.camIP = "127.0.0.2";
        back.saveToSharePreference(save);
        assertEquals("127.0.0.2", new QRCodeResult(save.getString("com.talranex.qr_code_result", "")).camIP);
    }
}
