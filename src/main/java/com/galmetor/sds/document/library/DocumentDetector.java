/*
 * A lazily created singleton that passes crop and save requests straight through to static native
 * routines in the document_library library, which is loaded when the class is initialised.
 */
package com.galmetor.sds.document.library;

public class DocumentDetector {
    private static DocumentDetector instance = null;

    static {
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError
        // and no method here can run.
        System.loadLibrary("document_library");
    }

    protected DocumentDetector() {
        super();
    }

    public static DocumentDetector getInstance() {
        // The first call creates the instance, and later calls return that same object.
        if (instance == null) {
            instance = new DocumentDetector();
        }

        return instance;
    }


    public void cropImage(double[] corners, String sourcePath, String targetPath, int pageWidth, int pageHeight, int rotation, int effect, int contrast, int brightness, int detail) {
        // Arguments go through in declared order.
        nativeCrop(corners, sourcePath, targetPath, pageWidth, pageHeight, rotation, effect, contrast, brightness, detail);
    }

    public void saveImage( String sourcePath, String targetPath,int quality) {
        nativeSave( sourcePath, targetPath,quality);
    }

    private static native void nativeCrop(double[] corners, String sourcePath, String targetPath, int pageWidth, int pageHeight, int rotation, int effect, int contrast, int brightness, int detail);

    private static native void nativeSave(String sourcePath, String targetPath,int quality);
}
