package com.galmetor.sds.document.library;

import android.graphics.Bitmap;

public class ImageEnhancer {
    private static ImageEnhancer instance = null;

    static {
        // Same library as DocumentDetector; loading it again from the same class loader has no
        // further effect.
        System.loadLibrary("document_library");
    }

    protected ImageEnhancer() {
        super();
    }

    public static ImageEnhancer getInstance() {
        if (instance == null) {
            instance = new ImageEnhancer();
        }

        return instance;
    }


    /**
     * Lighten filter, written into a new bitmap of the same size.
     *
     * @param bmp The bitmap
     */
    public Bitmap lighten(Bitmap bmp) {

        // A null bmp fails here with NullPointerException, before any allocation.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Output is always ARGB_8888, four bytes per pixel, whatever the source config; a
        // 1000x1000 source allocates 4,000,000 bytes.
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);


        nativeLighten(bmp, bmpOut, width, height);
        return bmpOut;
    }



    /**
     * Details filter, written into a new bitmap of the same size.
     *
     * @param bmp The bitmap
     * @param value filter strength passed to the native code
     */
    public Bitmap addDetails(Bitmap bmp,int value) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        nativeDetails(bmp, bmpOut, width, height,value);
        return bmpOut;
    }

    /**
     * Black and white
     *
     * @param bmp The bitmap
     * @param pagePath path of the page file, passed to the native code
     * @param width width of the output bitmap
     * @param height height of the output bitmap
     * @param algorithm algorithm type (0 or 1); any other value leaves the output empty
     */
    public Bitmap applyBlackAndWhite(Bitmap bmp, String pagePath,int width,int height,int algorithm) {
        // Size comes from the arguments, not from bmp; createBitmap rejects a width or height of
        // zero or less before any native call.
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Output is allocated before the switch, so an unmatched algorithm returns a blank bitmap
        // rather than null.
        switch (algorithm){
            case 0:
                nativeBlackAndWhite(bmp, bmpOut, pagePath,width, height);
                break;
            case 1:
                nativeBlackAndWhite2(bmp, bmpOut, pagePath,width, height);
                break;
        }

        return bmpOut;
    }

    /**
     * Gray scale filter, written into a new bitmap of the same size.
     *
     * @param bmp The bitmap
     */
    public Bitmap grayScale(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        nativeGrayScaled(bmp, bmpOut, width, height);
        return bmpOut;
    }

    /**
     * Magic color filter, written into a new bitmap of the same size.
     *
     * @param bmp The bitmap
     */
    public Bitmap magicColor(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        nativeMagicColor(bmp, bmpOut, width, height);
        return bmpOut;
    }

    /**
     * These are static, so the natives use no instance state and the singleton only gives callers
     * one shared entry point.
     */
    private static native void nativeLighten(Bitmap source, Bitmap target, int width, int height);
    private static native void nativeMagicColor(Bitmap source, Bitmap target, int width, int height);
    private static native void nativeDetails(Bitmap source, Bitmap target,int width, int height, int value);
    private static native void nativeBlackAndWhite(Bitmap source, Bitmap target,String histogram,int width, int height);
    private static native void nativeBlackAndWhite2(Bitmap source, Bitmap target,String histogram,int width, int height);
    private static native void nativeGrayScaled(Bitmap source, Bitmap target,int width, int height);
}
