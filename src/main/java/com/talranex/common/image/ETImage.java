package com.talranex.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Image file helpers. */
public class ETImage {
    /**
     * Decodes the image file, scaled down by a power of two while it stays at least width x height,
     * so a large photo costs no more memory than the screen needs. Null when the file is not an
     * image.
     */
    public static Bitmap readBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
