// Stand-in for the notification settings of the upload service library (see UploadService).
// Written from STApplication.uploadPhoto: what UploadService shows while a file is uploaded.
package com.alexbbb.uploadservice;

public class UploadNotificationConfig {

    int icon;
    String title;
    String message;
    String completedMessage;
    String errorMessage;
    boolean clearOnSuccess;

    /** The notification's title. */
    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    /** The text shown while the upload runs. */
    public UploadNotificationConfig setInProgressMessage(String message) {
        this.message = message;
        return this;
    }

    /** The text shown when the upload fails. */
    public UploadNotificationConfig setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /** The text shown when the upload is complete. */
    public UploadNotificationConfig setCompletedMessage(String completedMessage) {
        this.completedMessage = completedMessage;
        return this;
    }

    public UploadNotificationConfig setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    /** Whether the notification is removed once the upload is complete. */
    public UploadNotificationConfig setAutoClearOnSuccess(boolean clearOnSuccess) {
        this.clearOnSuccess = clearOnSuccess;
        return this;
    }
}
