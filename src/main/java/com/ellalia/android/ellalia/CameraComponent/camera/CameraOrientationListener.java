/*
 * Turns raw orientation-sensor readings into one of four rotation codes and tells the camera
 * activity when that code changes. Each reading is snapped to the nearest quarter turn. It is then
 * mapped through one of two tables, chosen by whether the display was already sideways when the
 * listener was built. On a change, the activity gets two values: a cumulative angle from
 * updateRotationAngle for rotateIcons, and the snapped angle plus 90, modulo 360, for
 * applyRotation. currentRotation, previousRotation and rotationAngle carry state from one callback
 * to the next.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class CameraOrientationListener extends OrientationEventListener {
    public final int ROTATION_PORTRAIT = 1;
    public final int ROTATION_PORTRAIT_INVERTED = 2;
    public final int ROTATION_LANDSCAPE_LEFT = 3;//Landscape by rotating the device to the left
    public final int ROTATION_LANDSCAPE_RIGHT = 4;//Landscape by rotating the device to the right
    private CameraActivity cameraActivity;
    private int currentRotation;
    private int previousRotation;
    /**
     * True only when the display sat at 90 or 270 degrees at construction; it selects the mapping
     * table below and is never changed afterwards.
     */
    private boolean isLandscapeDefault;
    /**
     * Cumulative angle for rotateIcons, never wrapped: the sequence portrait, landscape left,
     * inverted, landscape right, portrait takes it 0, 90, 180, 270, 360.
     */
    private int rotationAngle = 0;

    public CameraOrientationListener(CameraActivity orientationContext) {
        super(orientationContext);
        // -1 matches none of the four codes, so the first valid reading always counts as a change
        // and fires the callbacks.
        currentRotation = -1;
        cameraActivity = orientationContext;
        WindowManager windowManager = (WindowManager) cameraActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
            isLandscapeDefault = true;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {

        // Called with -1 as the orientation value by the emulator
        if (orientation == -1)
            return;
        // Integer division snaps to the nearest multiple of 90: 44 gives 89/90*90 = 0, 46 gives
        // 90, 350 gives 395/90*90 = 360, which the first branch below accepts along with 0.
        int orient = ((orientation + 45) / 90) * 90;

        // Saved before remapping so the check after the tables can tell whether this reading moved
        // to a different code.
        previousRotation = currentRotation;
        // For a device that started sideways, a snapped reading of 0 or 360 is landscape left, 270
        // is inverted portrait, 180 is landscape right and 90 is portrait.
        if (isLandscapeDefault) {
            if ((orient >= 315) || (orient < 45)) {
                if (currentRotation != ROTATION_LANDSCAPE_LEFT)
                    currentRotation = ROTATION_LANDSCAPE_LEFT;
            } else if ((orient < 315) && (orient >= 225)) {
                if (currentRotation != ROTATION_PORTRAIT_INVERTED)
                    currentRotation = ROTATION_PORTRAIT_INVERTED;
            } else if ((orient < 225) && (orient >= 135)) {
                if (currentRotation != ROTATION_LANDSCAPE_RIGHT)
                    currentRotation = ROTATION_LANDSCAPE_RIGHT;
            } else if ((orient < 135) && (orient > 45)) {
                if (currentRotation != ROTATION_PORTRAIT)
                    currentRotation = ROTATION_PORTRAIT;
            }
        } else {
            // For a device that started upright, 0 or 360 is portrait, 270 is landscape left, 180
            // is inverted portrait and 90 is landscape right.
            if ((orient >= 315) || (orient < 45)) {
                if (currentRotation != ROTATION_PORTRAIT)
                    currentRotation = ROTATION_PORTRAIT;
            } else if ((orient < 315) && (orient >= 225)) {
                if (currentRotation != ROTATION_LANDSCAPE_LEFT)
                    currentRotation = ROTATION_LANDSCAPE_LEFT;
            } else if ((orient < 225) && (orient >= 135)) {
                if (currentRotation != ROTATION_PORTRAIT_INVERTED)
                    currentRotation = ROTATION_PORTRAIT_INVERTED;
            } else if ((orient < 135) && (orient > 45)) {
                if (currentRotation != ROTATION_LANDSCAPE_RIGHT)
                    currentRotation = ROTATION_LANDSCAPE_RIGHT;
            }
        }
        // Readings that stay within the same quarter leave the code unchanged, so the activity is
        // only called on an actual switch.
        if (previousRotation != currentRotation) {
            cameraActivity.rotateIcons(updateRotationAngle());
            // Adds a quarter turn to the sensor angle: a reading of 270 becomes 0, while 0 and 360
            // both become 90.
            int rotationValue = orient + 90;
            rotationValue %= 360;
            cameraActivity.applyRotation(rotationValue);
        }
        return;
    }

    /**
     * A step from a neighbouring code adds or subtracts 90 from the running angle. Any other
     * previous value, such as the opposite orientation or the starting -1, resets it to that
     * code's absolute angle: 0, 180, 90 or -90. For example, landscape right to portrait adds 90,
     * while inverted to portrait resets to 0.
     */
    private int updateRotationAngle() {
        switch (currentRotation) {
            case ROTATION_PORTRAIT:
                if (previousRotation == ROTATION_LANDSCAPE_RIGHT) rotationAngle += 90;
                else if (previousRotation == ROTATION_LANDSCAPE_LEFT) rotationAngle -= 90;
                else rotationAngle = 0;
                break;
            case ROTATION_PORTRAIT_INVERTED:
                if (previousRotation == ROTATION_LANDSCAPE_LEFT) rotationAngle += 90;
                else if (previousRotation == ROTATION_LANDSCAPE_RIGHT) rotationAngle -= 90;
                else rotationAngle = 180;

                Log.d("Ori", "ORIENTATION_PORTRAIT_INVERTED   && roation value is " + rotationAngle);
                break;
            case ROTATION_LANDSCAPE_LEFT:
                if (previousRotation == ROTATION_PORTRAIT) rotationAngle += 90;
                else if (previousRotation == ROTATION_PORTRAIT_INVERTED) rotationAngle -= 90;
                else rotationAngle = 90;
                break;
            case ROTATION_LANDSCAPE_RIGHT:
                if (previousRotation == ROTATION_PORTRAIT_INVERTED) rotationAngle += 90;
                else if (previousRotation == ROTATION_PORTRAIT) rotationAngle -= 90;
                else rotationAngle = -90;
                break;
        }
        return rotationAngle;
    }
}
