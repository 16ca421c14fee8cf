// Stand-in for the multipart upload request of the upload service library (see UploadService).
// Written from STApplication.uploadPhoto: it gathers the file, headers, fields, notification and
// retry count, and startUpload() hands them to UploadService, which sends them off the main thread.
package com.alexbbb.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultipartUploadRequest {

    private final Context context;
    private final Intent intent;
    private final ArrayList<String> filePaths = new ArrayList<String>();
    private final ArrayList<String> fileParams = new ArrayList<String>();
    private final ArrayList<String> fileNames = new ArrayList<String>();
    private final ArrayList<String> fileTypes = new ArrayList<String>();
    private final ArrayList<String> headerNames = new ArrayList<String>();
    private final ArrayList<String> headerValues = new ArrayList<String>();
    private final ArrayList<String> paramNames = new ArrayList<String>();
    private final ArrayList<String> paramValues = new ArrayList<String>();

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context;
        intent = new Intent(context, UploadService.class);
        intent.putExtra(UploadService.ID, uploadId);
        intent.putExtra(UploadService.URL_EXTRA, serverUrl);
    }

    /** Adds a file part. */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        filePaths.add(path);
        fileParams.add(parameterName);
        fileNames.add(fileName);
        fileTypes.add(contentType);
        return this;
    }

    /** Adds a request header. */
    public MultipartUploadRequest addHeader(String headerName, String headerValue) {
        headerNames.add(headerName);
        headerValues.add(headerValue);
        return this;
    }

    /** Adds a form field. */
    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        paramNames.add(paramName);
        paramValues.add(paramValue);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        intent.putExtra(UploadService.ICON, config.icon);
        intent.putExtra(UploadService.TITLE, config.title);
        intent.putExtra(UploadService.MESSAGE, config.message);
        intent.putExtra(UploadService.COMPLETED_MESSAGE, config.completedMessage);
        intent.putExtra(UploadService.ERROR_MESSAGE, config.errorMessage);
        intent.putExtra(UploadService.CLEAR_ON_SUCCESS, config.clearOnSuccess);
        return this;
    }

    /** Sets how many times a failed upload is tried again. */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        intent.putExtra(UploadService.RETRIES, maxRetries);
        return this;
    }

    /** Starts the upload in UploadService. */
    public void startUpload() {
        // Starts the service without checking anything, whereas the library's startUpload first
        // validates the request and throws IllegalArgumentException when the URL is empty or no
        // file was added.
        intent.putStringArrayListExtra(UploadService.FILE_PATHS, filePaths);
        intent.putStringArrayListExtra(UploadService.FILE_PARAMS, fileParams);
        intent.putStringArrayListExtra(UploadService.FILE_NAMES, fileNames);
        intent.putStringArrayListExtra(UploadService.FILE_TYPES, fileTypes);
        intent.putStringArrayListExtra(UploadService.HEADER_NAMES, headerNames);
        intent.putStringArrayListExtra(UploadService.HEADER_VALUES, headerValues);
        intent.putStringArrayListExtra(UploadService.PARAM_NAMES, paramNames);
        intent.putStringArrayListExtra(UploadService.PARAM_VALUES, paramValues);
        context.startService(intent);
    }
}
