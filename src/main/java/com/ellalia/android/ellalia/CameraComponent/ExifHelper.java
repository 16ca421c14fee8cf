/*
 * Opens the file's EXIF block and maps its orientation tag to a rotation angle in degrees, which a
 * caller can use to turn the decoded bitmap upright.
 */
package com.ellalia.android.ellalia.CameraComponent;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the rotation a photo needs from its EXIF data.
 */
public class ExifHelper {

    /**
     * Returns the clockwise turn, 0, 90, 180 or 270 degrees, that shows the file upright. A file
     * without EXIF data, or one that can't be read, gives 0.
     */
    public static int getOrientation(Context context, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL. That value and every other one, including
            // the flipped and transposed orientations, fall through the switch to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            // A read failure is only logged, and the method still returns 0.
            Log.d("ExifHelper", "Cannot read EXIF of " + path);
        }
        return 0;
    }
}
