package com.ellalia.android.ellalia.CameraComponent.camera;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Maps raw sensor degrees to one of four rotation states and notifies CameraActivity only when the
 * state changes.
 */
public class CameraOrientationListener extends OrientationEventListener {
    public final int ROTATION_1 = 1;//Portrait
    public final int ROTATION_2 = 2;//Inverted portrait
    public final int ROTATION_3 = 3;//Landscape by rotating the device to the left
    public final int ROTATION_4 = 4;//Landscape by rotating the device to the right
    private CameraActivity cameraActivity;
    private int currentRotation;
    private int previousRotation;
    private boolean isLandscapeDefault;
    private int rotationAngle = 0;

    public CameraOrientationListener(CameraActivity orientationContext) {
        super(orientationContext);
        // Starts at -1, outside 1..4, so the first valid reading always counts as a change and
        // triggers the callbacks.
        currentRotation = -1;
        cameraActivity = orientationContext;
        WindowManager windowManager = (WindowManager) cameraActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Decided once at construction. When the display is already at 90 or 270, every sensor
        // range maps to a state one quarter-turn further on.
        if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
            isLandscapeDefault = true;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {

        // Called with -1 as the orientation value by the emulator
        if (orientation == -1)
            return;
        // Snaps to the nearest multiple of 90, giving 0..360. For example, 44 gives 0, 46 gives 90
        // and 350 gives 360. Because of this, each range test below matches exactly one value, and
        // 360 falls into the ">= 315" branch together with 0.
        int orient = ((orientation + 45) / 90) * 90;

        // Must be saved before currentRotation is updated, or the change test and
        // updateRotationAngle cannot see the transition.
        previousRotation = currentRotation;
        if (isLandscapeDefault) {
            if ((orient >= 315) || (orient < 45)) {
                if (currentRotation != ROTATION_3)
                    currentRotation = ROTATION_3;
            } else if ((orient < 315) && (orient >= 225)) {
                if (currentRotation != ROTATION_2)
                    currentRotation = ROTATION_2;
            } else if ((orient < 225) && (orient >= 135)) {
                if (currentRotation != ROTATION_4)
                    currentRotation = ROTATION_4;
            } else if ((orient < 135) && (orient > 45)) {
                if (currentRotation != ROTATION_1)
                    currentRotation = ROTATION_1;
            }
        } else {
            if ((orient >= 315) || (orient < 45)) {
                if (currentRotation != ROTATION_1)
                    currentRotation = ROTATION_1;
            } else if ((orient < 315) && (orient >= 225)) {
                if (currentRotation != ROTATION_3)
                    currentRotation = ROTATION_3;
            } else if ((orient < 225) && (orient >= 135)) {
                if (currentRotation != ROTATION_2)
                    currentRotation = ROTATION_2;
            } else if ((orient < 135) && (orient > 45)) {
                if (currentRotation != ROTATION_4)
                    currentRotation = ROTATION_4;
            }
        }
        if (previousRotation != currentRotation) {
            cameraActivity.rotateIcons(updateRotationAngle());
            // Worked values: orient 0 gives 90, 270 gives 0 and 360 gives 90 (450 % 360).
            int rotationValue = orient + 90;
            rotationValue %= 360;
            cameraActivity.applyRotation(rotationValue);
        }
        return;
    }

    /**
     * Between adjacent states the angle moves by plus or minus 90, so icons turn the short way.
     * Any other transition (the opposite state, or the first reading from -1) resets to an
     * absolute value. Repeated turns in one direction keep adding, so the angle is not kept within
     * 0..360.
     */
    private int updateRotationAngle() {
        switch (currentRotation) {
            case ROTATION_1:
                if (previousRotation == ROTATION_4) rotationAngle += 90;
                else if (previousRotation == ROTATION_3) rotationAngle -= 90;
                else rotationAngle = 0;
                break;
            case ROTATION_2:
                if (previousRotation == ROTATION_3) rotationAngle += 90;
                else if (previousRotation == ROTATION_4) rotationAngle -= 90;
                else rotationAngle = 180;

                Log.d("Ori", "ORIENTATION_PORTRAIT_INVERTED   && roation value is " + rotationAngle);
                break;
            case ROTATION_3:
                if (previousRotation == ROTATION_1) rotationAngle += 90;
                else if (previousRotation == ROTATION_2) rotationAngle -= 90;
                else rotationAngle = 90;
                break;
            case ROTATION_4:
                if (previousRotation == ROTATION_2) rotationAngle += 90;
                else if (previousRotation == ROTATION_1) rotationAngle -= 90;
                else rotationAngle = -90;
                break;
        }
        return rotationAngle;
    }
}
