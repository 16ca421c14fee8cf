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
                a(id, intent.getIntExtra(UploadService.PERCENT, 0));
                a(id, intent.getLongExtra(UploadService.UPLOADED, 0), intent.getLongExtra(UploadService.TOTAL, 0));
                break;
            case UploadService.ERROR:
                a(id, (Exception) intent.getSerializableExtra(UploadService.EXCEPTION));
                break;
            case UploadService.COMPLETED:
                a(id, intent.getIntExtra(UploadService.CODE, 0), intent.getStringExtra(UploadService.BODY));
                break;
        }
    }

    /** Registers this receiver for the status broadcasts of the namespace UploadService.a. */
    public void a(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.broadcastAction());
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void b(Context context) {
        context.unregisterReceiver(this);
    }

    public abstract void a(String uploadId, int progress);

    public abstract void a(String uploadId, long uploadedBytes, long totalBytes);

    public abstract void a(String uploadId, Exception exception);

    public abstract void a(String uploadId, int serverResponseCode, String serverResponseMessage);
}
