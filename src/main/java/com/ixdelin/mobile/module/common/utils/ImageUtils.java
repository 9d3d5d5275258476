package com.ixdelin.mobile.module.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding that keeps memory down for large images.
 */
public class ImageUtils {

    /**
     * Decodes the image file at path sampled down by a power of two while it stays at least
     * reqWidth x reqHeight; null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            // For 4000x3000 with 1000x750 asked: halves are 2000x1500, sample goes 1, 2, 4 and
            // stops, giving 1000x750. An unreadable file gives sample 1, and the second decode
            // returns null.
            while (halfWidth / sample >= reqWidth && halfHeight / sample >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
