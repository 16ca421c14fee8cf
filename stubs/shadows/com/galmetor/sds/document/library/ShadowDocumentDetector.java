// Stands in for the native library "document_library" behind DocumentDetector: a Robolectric
// shadow that skips System.loadLibrary and crops and saves pages in Java, on the pixels of
// android.graphics bitmaps.
package com.galmetor.sds.document.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(DocumentDetector.class)
public class ShadowDocumentDetector {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * What PageEnhancerActivity passes: the corners (top-left, top-right, bottom-right,
     * bottom-left, x then y) on the page as shown, the size of the page shown, the clockwise turn
     * from the file to the page shown, the effect, contrast and brightness (-100..100) and the
     * detail (0..100). The straightened page is written to targetPath as a JPEG.
     */
    @Implementation
    protected static void nativeCrop(double[] corners, String sourcePath, String targetPath, int pageWidth, int pageHeight,
                                     int rotation, int effect, int contrast, int brightness, int detail) throws IOException {
        Bitmap page = BitmapFactory.decodeFile(sourcePath);
        int fileWidth = page.getWidth(), fileHeight = page.getHeight();
        int[] source = ShadowImageEnhancer.pixels(page, fileWidth, fileHeight);
        page.recycle();

        // The page as shown is the file turned clockwise by the angle; the corners are scaled from
        // the shown bitmap to the file's full size.
        int angle = rotation % 360;
        boolean sideways = angle == 90 || angle == 270;
        float scaleX = (float) (sideways ? fileHeight : fileWidth) / pageWidth;
        float scaleY = (float) (sideways ? fileWidth : fileHeight) / pageHeight;
        // The corners turn with the page when the user turns it, so the one named top-left may
        // sit at any corner of the page shown: they are renamed, in the same clockwise order,
        // from the one nearest the top-left of the page shown.
        int first = 0;
        for (int i = 1; i < 4; i++)
            if (corners[2 * i] + corners[2 * i + 1] < corners[2 * first] + corners[2 * first + 1])
                first = i;
        float[] quad = new float[8];
        for (int i = 0; i < 4; i++) {
            quad[2 * i] = (float) corners[2 * ((first + i) % 4)] * scaleX;
            quad[2 * i + 1] = (float) corners[2 * ((first + i) % 4) + 1] * scaleY;
        }
        int outWidth = (int) Math.max(distance(quad, 0, 2), distance(quad, 6, 4));
        int outHeight = (int) Math.max(distance(quad, 0, 6), distance(quad, 2, 4));

        // The projective map from the unit square onto the quad (top-left at (0,0), top-right at
        // (1,0), bottom-left at (0,1)), sampled at each pixel of the straightened page.
        float dx1 = quad[2] - quad[4], dx2 = quad[6] - quad[4], dx3 = quad[0] - quad[2] + quad[4] - quad[6];
        float dy1 = quad[3] - quad[5], dy2 = quad[7] - quad[5], dy3 = quad[1] - quad[3] + quad[5] - quad[7];
        float den = dx1 * dy2 - dx2 * dy1;
        float g = (dx3 * dy2 - dx2 * dy3) / den, h = (dx1 * dy3 - dx3 * dy1) / den;
        float a = quad[2] - quad[0] + g * quad[2], b = quad[6] - quad[0] + h * quad[6];
        float d = quad[3] - quad[1] + g * quad[3], e = quad[7] - quad[1] + h * quad[7];

        int[] px = new int[outWidth * outHeight];
        for (int j = 0; j < outHeight; j++) {
            float v = (j + 0.5f) / outHeight;
            for (int i = 0; i < outWidth; i++) {
                float u = (i + 0.5f) / outWidth;
                float w = g * u + h * v + 1;
                float shownX = (a * u + b * v + quad[0]) / w, shownY = (d * u + e * v + quad[1]) / w;
                float x = shownX, y = shownY;
                if (angle == 90) { x = shownY; y = fileHeight - shownX; }
                else if (angle == 180) { x = fileWidth - shownX; y = fileHeight - shownY; }
                else if (angle == 270) { x = fileWidth - shownY; y = shownX; }
                int sx = Math.min(Math.max((int) x, 0), fileWidth - 1);
                int sy = Math.min(Math.max((int) y, 0), fileHeight - 1);
                px[j * outWidth + i] = source[sy * fileWidth + sx];
            }
        }

        // the effect first, then details, contrast and brightness, as the screen applies them
        ShadowImageEnhancer.applyEffect(px, outWidth, outHeight, effect);
        ShadowImageEnhancer.sharpen(px, outWidth, outHeight, detail);
        ColorMatrix adjust = ShadowImageEnhancer.contrast(contrast);
        adjust.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0}));
        ShadowImageEnhancer.applyMatrix(px, adjust);

        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, outWidth, 0, 0, outWidth, outHeight);
        try (FileOutputStream out = new FileOutputStream(targetPath)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        result.recycle();
    }

    /**
     * Copies the page file byte for byte. The third argument (the callers pass the EXIF turn) is
     * not needed: the copy keeps the file's own EXIF data.
     */
    @Implementation
    protected static void nativeSave(String sourcePath, String targetPath, int quality) throws IOException {
        Files.copy(Paths.get(sourcePath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
    }

    private static double distance(float[] quad, int from, int to) {
        return Math.hypot(quad[to] - quad[from], quad[to + 1] - quad[from + 1]);
    }
}
