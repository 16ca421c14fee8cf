/*
 * Chooses a power-of-two downsampling factor by decoding only the image bounds, then leaves the
 * options set for a full decode at that factor.
 */
package com.ellalia.android.ellalia.CameraComponent;

import android.graphics.BitmapFactory;

/**
 * Picks the decoding sample size for a page.
 */
public class ImageSampler {

    /**
     * Reads the file's size and sets options.inSampleSize to the smallest power of two with which
     * the decoded page fits width x height. options is left ready for decoding.
     */
    public static void setSampleSize(BitmapFactory.Options options, String path, int width, int height) {
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. The flag is
        // cleared again so that the caller's next decode produces a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        int sampleSize = 1;
        // Example: a 4000x3000 file with a 1000x1000 target stops at 4, because 4000/2=2000 is
        // still over 1000 but 4000/4=1000 is not, and 3000/4=750 fits.
        while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height)
            sampleSize *= 2;
        options.inSampleSize = sampleSize;
    }
}
