/*
 * Provides a SeekBar that, when autoShow is set, becomes visible on each progress change and hides
 * again through a delayed handler post after hideDelay.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.os.Handler;
import android.widget.SeekBar;

public class HorizontalSeekBar extends SeekBar {

    private boolean autoShow;
    private Handler handler;
    private Runnable hideRunnable;
    private long hideDelay;

    private void cancelHide() {
       // Passing null removes every pending callback and message on this handler, not only the
       // hide runnable.
       handler.removeCallbacksAndMessages(null);
    }

    private void scheduleHide() {
       handler.postDelayed(hideRunnable, hideDelay);
    }

    @Override
    public synchronized void setProgress(int progress) {

        if(autoShow) {
           setVisibility(VISIBLE);
           // The pending hide is cancelled before a new one is posted, so the delay restarts from
           // the latest progress change.
           cancelHide();
           scheduleHide();
        }

        super.setProgress(progress);
    }

    protected HorizontalSeekBar() {
        super(null);
    }
}
