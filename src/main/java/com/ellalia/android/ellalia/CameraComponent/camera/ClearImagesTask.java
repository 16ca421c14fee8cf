/*
 * Deletes numbered JPEG files from a directory on a background thread, showing a progress dialog
 * that cannot be cancelled. onPreExecute shows the dialog on the UI thread. doInBackground deletes
 * Image_<i>.jpg for each i from startIndex up to, but not including, endIndex, and then removes
 * the "original" subfolder if it is empty. onPostExecute dismisses the dialog and notifies the
 * listener. An empty directory string skips all deletions, but the dialog and the listener still
 * complete.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class ClearImagesTask extends AsyncTask {

    private Context context;
    private ClearFinishedListener listener;
    private String directory;
    private ProgressDialog progressDialog;

    private int startIndex;
    private int endIndex;

    ClearImagesTask(String dir, int start, int end, ClearFinishedListener listener, Context context) {
        this.context = context;
        startIndex = start;
        endIndex = end;
        directory = dir;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built only once, so running the task again reuses the existing dialog.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Clearing data ...");
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Object[] objects) {
        if(directory.length() > 0) {
            // For example, start 0 and end 3 deletes Image_0.jpg, Image_1.jpg and Image_2.jpg.
            // Each delete result is only logged, so a missing file does not stop the loop.
            for (int i = startIndex; i < endIndex; i++) {
                File file = new File(directory + "/Image_" + i + ".jpg");
                Log.d("Delete Task", "filename : " + file + ": " + file.delete());
            }

            File originalFolder = new File(directory + "/original");
            // A folder that still holds files is left in place. Only an empty "original" folder is
            // removed.
            if(originalFolder.exists() && originalFolder.listFiles().length == 0)
            {
                originalFolder.delete();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        progressDialog.dismiss();
        listener.onClearFinished();
    }

    public interface ClearFinishedListener
    {
        void onClearFinished();
    }
}
