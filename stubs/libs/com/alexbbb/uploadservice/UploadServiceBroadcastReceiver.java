// Stand-in for the status receiver of the upload service library (see UploadService). Written
// from STApplication: once registered, it turns UploadService's status broadcasts into the
// progress, error and completion callbacks.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(UploadService.ID);
        switch (intent.getIntExtra(UploadService.STATUS, 0)) {
            case UploadService.PROGRESS:
                onProgress(id, intent.getIntExtra(UploadService.PERCENT, 0));
                onProgress(id, intent.getLongExtra(UploadService.UPLOADED, 0), intent.getLongExtra(UploadService.TOTAL, 0));
                break;
            case UploadService.ERROR:
                onError(id, (Exception) intent.getSerializableExtra(UploadService.EXCEPTION));
                break;
            case UploadService.COMPLETED:
                onCompleted(id, intent.getIntExtra(UploadService.CODE, 0), intent.getStringExtra(UploadService.BODY));
                break;
        }
    }

    /** Registers this receiver for the status broadcasts of the namespace UploadService.NAMESPACE. */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.broadcastAction());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onProgress(String uploadId, long uploadedBytes, long totalBytes);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
