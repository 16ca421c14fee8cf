package com.galmetor.sds.document.library;

public class DocumentDetector {
    private static DocumentDetector instance = null;

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // call; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("document_library");
    }

    protected DocumentDetector() {
        super();
    }

    public static DocumentDetector getInstance() {
        if (instance == null) {
            instance = new DocumentDetector();
        }

        return instance;
    }


    public void cropImage(double[] corners, String sourcePath, String targetPath, int height, int width, int cropWidth, int cropHeight, int newWidth, int newHeight, int removeGaps) {
        // Arguments go through in declared order; note that height comes before width, while
        // cropWidth comes before cropHeight.
        nativeCrop(corners, sourcePath, targetPath, height, width, cropWidth, cropHeight, newWidth, newHeight, removeGaps);
    }

    public void saveImage( String sourcePath, String targetPath,int quality) {
        nativeSave( sourcePath, targetPath,quality);
    }

    private static native void nativeCrop(double[] corners, String sourcePath, String targetPath, int height, int width, int cropWidth, int cropHeight, int newWidth, int newHeight, int removeGaps);

    private static native void nativeSave(String sourcePath, String targetPath,int quality);
}
