// Stands in for the native library "document_library" behind ImageEnhancer: a Robolectric shadow
// that skips System.loadLibrary and does each filter in Java on the bitmap's pixels.
package com.galmetor.sds.document.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageEnhancer.class)
public class ShadowImageEnhancer {

    /**
     * Robolectric runs this empty method in place of ImageEnhancer's own static initializer, so
     * none of that initializer's code runs under these tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeLighten(Bitmap source, Bitmap target, int width, int height) {
        int[] px = pixels(source, width, height);
        applyEffect(px, width, height, 1);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected static void nativeMagicColor(Bitmap source, Bitmap target, int width, int height) {
        int[] px = pixels(source, width, height);
        applyEffect(px, width, height, 2);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected static void nativeGrayScaled(Bitmap source, Bitmap target, int width, int height) {
        int[] px = pixels(source, width, height);
        applyEffect(px, width, height, 3);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected static void nativeDetails(Bitmap source, Bitmap target, int width, int height, int value) {
        int[] px = pixels(source, width, height);
        sharpen(px, width, height, value);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    // The histogram argument (the callers pass the page's path) is not needed here.
    @Implementation
    protected static void nativeBlackAndWhite(Bitmap source, Bitmap target, String histogram, int width, int height) {
        int[] px = pixels(source, width, height);
        applyEffect(px, width, height, 4);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected static void nativeBlackAndWhite2(Bitmap source, Bitmap target, String histogram, int width, int height) {
        int[] px = pixels(source, width, height);
        applyEffect(px, width, height, 5);
        target.setPixels(px, 0, width, 0, 0, width, height);
    }

    static int[] pixels(Bitmap bitmap, int width, int height) {
        int[] px = new int[width * height];
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        return px;
    }

    /**
     * The page enhancer's effects: 0 original, 1 lighten, 2 magic color, 3 gray, 4 black text on
     * white, 5 white text on black.
     */
    static void applyEffect(int[] px, int width, int height, int effect) {
        ColorMatrix matrix = new ColorMatrix();
        switch (effect) {
            case 1:
                // lifts the darks and mid tones, whites stay white
                int[] table = new int[256];
                for (int i = 0; i < 256; i++)
                    table[i] = (int) (255 * Math.pow(i / 255.0, 0.6));
                for (int i = 0; i < px.length; i++)
                    px[i] = (px[i] & 0xff000000) | table[(px[i] >> 16) & 0xff] << 16
                            | table[(px[i] >> 8) & 0xff] << 8 | table[px[i] & 0xff];
                break;
            case 2:
                matrix.setSaturation(1.6f);
                matrix.postConcat(contrast(40));
                applyMatrix(px, matrix);
                break;
            case 3:
                matrix.setSaturation(0);
                applyMatrix(px, matrix);
                break;
            case 4:
            case 5:
                matrix.setSaturation(0);
                applyMatrix(px, matrix);
                long sum = 0;
                for (int p : px)
                    sum += p & 0xff;
                int threshold = (int) (sum / Math.max(px.length, 1)) - 10;
                for (int i = 0; i < px.length; i++) {
                    boolean dark = (px[i] & 0xff) < threshold;
                    px[i] = (effect == 4) == dark ? Color.BLACK : Color.WHITE;
                }
                break;
        }
    }

    /**
     * The slider contrast, -100..100, as PageEnhancerActivity applies it: mid gray stays fixed.
     */
    static ColorMatrix contrast(int value) {
        float scale = 1 + value / 100f;
        float offset = 0.5f * (1 - scale) * 255;
        return new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
    }

    static void applyMatrix(int[] px, ColorMatrix colorMatrix) {
        float[] m = colorMatrix.getArray();
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24, r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
            px[i] = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]) << 24
                    | clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]) << 16
                    | clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]) << 8
                    | clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
        }
    }

    /**
     * Unsharp mask over a 3x3 box blur; value 0 leaves the pixels as they are, 100 is strongest.
     */
    static void sharpen(int[] px, int width, int height, int value) {
        if (value == 0)
            return;
        float amount = value / 50f;
        int[] in = px.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int out = in[y * width + x] & 0xff000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int sum = 0, count = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = x + dx, yy = y + dy;
                            if (xx >= 0 && yy >= 0 && xx < width && yy < height) {
                                sum += (in[yy * width + xx] >> shift) & 0xff;
                                count++;
                            }
                        }
                    int c = (in[y * width + x] >> shift) & 0xff;
                    out |= clamp(c + amount * (c - (float) sum / count)) << shift;
                }
                px[y * width + x] = out;
            }
        }
    }

    static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
