// Stand-in for the upload service library (package com.alexbbb.uploadservice), which no registry
// serves under these names. Written from its one caller, STApplication.uploadPhoto: the service
// POSTs the request that MultipartUploadRequest built as multipart/form-data with HttpURLConnection on its worker
// thread, shows the notification that UploadNotificationConfig describes, and broadcasts progress,
// error and completion (HTTP code and body), which UploadServiceBroadcastReceiver turns into its
// callbacks.
package com.alexbbb.uploadservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class UploadService extends IntentService {

    /** The namespace: the action of every status broadcast starts with it. */
    public static String NAMESPACE = "com.alexbbb";

    static final String ID = "id", URL_EXTRA = "url", RETRIES = "retries";
    static final String FILE_PATHS = "filePaths", FILE_PARAMS = "fileParams",
            FILE_NAMES = "fileNames", FILE_TYPES = "fileTypes";
    static final String HEADER_NAMES = "headerNames", HEADER_VALUES = "headerValues",
            PARAM_NAMES = "paramNames", PARAM_VALUES = "paramValues";
    static final String TITLE = "title", MESSAGE = "message", COMPLETED_MESSAGE = "completedMessage",
            ERROR_MESSAGE = "errorMessage", ICON = "icon", CLEAR_ON_SUCCESS = "clearOnSuccess";

    static final String STATUS = "status", PERCENT = "percent", UPLOADED = "uploaded", TOTAL = "total",
            EXCEPTION = "exception", CODE = "code", BODY = "body";
    static final int PROGRESS = 1, ERROR = 2, COMPLETED = 3;

    static String broadcastAction() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra(ID);
        int retries = intent.getIntExtra(RETRIES, 0);
        notify(intent, intent.getStringExtra(MESSAGE), true, 0);
        for (int attempt = 0; ; attempt++) {
            try {
                upload(intent, id);
                return;
            } catch (IOException e) {
                if (attempt >= retries) {
                    Intent status = status(id, ERROR);
                    status.putExtra(EXCEPTION, e);
                    sendBroadcast(status);
                    notify(intent, intent.getStringExtra(ERROR_MESSAGE), false, 0);
                    return;
                }
            }
        }
    }

    private void upload(Intent intent, String id) throws IOException {
        String boundary = "----UploadService" + System.currentTimeMillis();
        ArrayList<String> paths = intent.getStringArrayListExtra(FILE_PATHS);
        ArrayList<String> fileParams = intent.getStringArrayListExtra(FILE_PARAMS);
        ArrayList<String> fileNames = intent.getStringArrayListExtra(FILE_NAMES);
        ArrayList<String> fileTypes = intent.getStringArrayListExtra(FILE_TYPES);
        ArrayList<String> paramNames = intent.getStringArrayListExtra(PARAM_NAMES);
        ArrayList<String> paramValues = intent.getStringArrayListExtra(PARAM_VALUES);
        ArrayList<String> headerNames = intent.getStringArrayListExtra(HEADER_NAMES);
        ArrayList<String> headerValues = intent.getStringArrayListExtra(HEADER_VALUES);

        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (int i = 0; i < paramNames.size(); i++) {
            fields.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + paramNames.get(i) + "\"\r\n\r\n" + paramValues.get(i) + "\r\n").getBytes("UTF-8"));
        }
        byte[][] fileHeads = new byte[paths.size()][];
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        long total = fields.size() + tail.length;
        for (int i = 0; i < paths.size(); i++) {
            fileHeads[i] = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + fileParams.get(i) + "\"; filename=\"" + fileNames.get(i) + "\"\r\nContent-Type: "
                    + fileTypes.get(i) + "\r\n\r\n").getBytes("UTF-8");
            total += fileHeads[i].length + new File(paths.get(i)).length() + 2;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(URL_EXTRA)).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode((int) total);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (int i = 0; i < headerNames.size(); i++) {
                connection.setRequestProperty(headerNames.get(i), headerValues.get(i));
            }
            OutputStream out = connection.getOutputStream();
            fields.writeTo(out);
            long uploaded = fields.size();
            int lastPercent = -1;
            byte[] buffer = new byte[4096];
            for (int i = 0; i < paths.size(); i++) {
                out.write(fileHeads[i]);
                uploaded += fileHeads[i].length;
                InputStream in = new FileInputStream(paths.get(i));
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        uploaded += read;
                        int percent = (int) (uploaded * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            Intent status = status(id, PROGRESS);
                            status.putExtra(PERCENT, percent);
                            status.putExtra(UPLOADED, uploaded);
                            status.putExtra(TOTAL, total);
                            sendBroadcast(status);
                            notify(intent, intent.getStringExtra(MESSAGE), true, percent);
                        }
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
                uploaded += 2;
            }
            out.write(tail);
            out.close();

            int code = connection.getResponseCode();
            InputStream response = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (response != null) {
                int read;
                while ((read = response.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                response.close();
            }
            Intent status = status(id, COMPLETED);
            status.putExtra(CODE, code);
            status.putExtra(BODY, body.toString("UTF-8"));
            sendBroadcast(status);
            if (intent.getBooleanExtra(CLEAR_ON_SUCCESS, false)) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id.hashCode());
            } else {
                notify(intent, intent.getStringExtra(COMPLETED_MESSAGE), false, 0);
            }
        } finally {
            connection.disconnect();
        }
    }

    private Intent status(String id, int status) {
        Intent intent = new Intent(broadcastAction());
        intent.setPackage(getPackageName());
        intent.putExtra(ID, id);
        intent.putExtra(STATUS, status);
        return intent;
    }

    /** Shows the upload's notification, when the request was given a notification config. */
    private void notify(Intent upload, String text, boolean ongoing, int percent) {
        if (!upload.hasExtra(ICON)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NAMESPACE, "Uploads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NAMESPACE);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(upload.getIntExtra(ICON, 0))
                .setContentTitle(upload.getStringExtra(TITLE))
                .setContentText(text)
                .setOngoing(ongoing);
        if (ongoing) {
            builder.setProgress(100, percent, false);
        }
        manager.notify(upload.getStringExtra(ID).hashCode(), builder.build());
    }
}
