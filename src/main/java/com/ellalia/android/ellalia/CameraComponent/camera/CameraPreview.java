/*
 * Hosts a camera preview inside a SurfaceView child, sizes and centres it, and turns pinch
 * gestures into zoom values. The host must call setCamera before measuring, because onMeasure only
 * chooses a preview size once a camera and its supported sizes are present. The host must also
 * call attachSurfaceCallback, or the surface callbacks never run. onLayout scales the chosen size
 * to the view width and passes the result to the PreviewLayoutListener. The surface callbacks then
 * set orientation, flash and preview size, and start the preview. pausePreview and resumePreview
 * stop and restart the preview on the stored surface.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import ae.ellalia.android.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ellalia.android.ellalia.CameraComponent.CameraSettings;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private Camera camera;
    private List<Camera.Size> supportedPreviewSizes;
    private Camera.Size previewSize;
    private PreviewLayoutListener previewLayoutListener;
    /**
     * Kept from surfaceCreated so that resumePreview can attach the camera to the same surface
     * again.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Set only by pausePreview and cleared only by resumePreview. It starts false, so a new view
     * reports itself as active.
     */
    private boolean paused;

    private final String logTag = "CameraPreview";
    private Context context;
    private ScaleGestureDetector scaleDetector;
    /**
     * A running zoom multiplier, not the zoom step that is reported. It starts at 0, and the first
     * scale event multiplies it and clamps it up to 1.
     */
    private float zoomLevel;
    private int maxZoom;
    private ZoomListener zoomListener;
    /**
     * Holds the bounds most recently computed in onLayout, in this view's coordinates.
     */
    private Rect previewRect;
    /**
     * pictureWidth and pictureHeight are copied from the camera's picture size in onMeasure.
     * getBestSize uses them as its target aspect ratio, so their value depends on onMeasure having
     * run first.
     */
    private int pictureWidth;
    private int pictureHeight;

    public CameraPreview(Context context) {
        super(context);
        this.context = context;

        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());

    }

    /**
     * Until this runs, surfaceCreated, surfaceChanged and surfaceDestroyed are never called, so
     * the preview never starts.
     */
    public void attachSurfaceCallback()
    {
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setMaxZoom(int value)
    {
        maxZoom = value;
    }

    public void setOnZoomChangedListener(ZoomListener listener)
    {
        zoomListener = listener;
    }

    public void setPreviewLayoutListener(PreviewLayoutListener listener)
    {
        previewLayoutListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onZoomStart fires on every first-finger down, even for taps that never scale. The method
        // always returns true, so this view consumes the whole gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(zoomListener != null)
                zoomListener.onZoomStart();
        }
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Picks a variable fps range whose upper bound is the highest single rate the camera lists.
     * Tablets are skipped, and so is any camera that reports one range or fewer.
     */
    public void setFps(Camera camera) {
        if(getResources().getBoolean(R.bool.isTablet)) return;   // don't do it for tablets

        // Get camera parameters
        Camera.Parameters params = camera.getParameters();

        String strFPS = params.get("preview-frame-rate-values");
        String parts[] = strFPS.split(",");

        if(parts.length == 0) return;
        // Fps ranges are expressed in thousandths of a frame per second, so the last listed rate
        // is multiplied by 1000. For example, "15,24,30" gives 30000.
        int max = Integer.valueOf(parts[parts.length - 1]).intValue() * 1000;
        List<int[]> supportedPreviewFpsRanges = params.getSupportedPreviewFpsRange();

        int[] range = null;
        boolean rangeFound = false;
        if(supportedPreviewFpsRanges.size() > 1)
        {
            // prefer a variable range whose upper bound is the highest listed rate
            for (int i = 0; i < supportedPreviewFpsRanges.size(); i++) {
                // This matches a range such as [7500, 30000] but rejects [30000, 30000].
                if (supportedPreviewFpsRanges.get(i)[0] != max && supportedPreviewFpsRanges.get(i)[1] == max) {
                    range = new int[2];
                    range[0] = supportedPreviewFpsRanges.get(i)[0];
                    range[1] = supportedPreviewFpsRanges.get(i)[1];
                    rangeFound = true;
                    break;
                }
            }

            // Fallback that accepts any range ending at max, including a fixed [max, max] range.
            // If nothing ends at max, the parameters are left untouched.
            if (!rangeFound) {
                for (int i = 0; i < supportedPreviewFpsRanges.size(); i++) {
                    if (supportedPreviewFpsRanges.get(i)[1] == max) {
                        range = new int[2];
                        range[0] = supportedPreviewFpsRanges.get(i)[0];
                        range[1] = supportedPreviewFpsRanges.get(i)[1];
                        rangeFound = true;
                        break;
                    }
                }
            }

            Log.d(logTag, params.flatten());
            if (rangeFound) {
                params.setPreviewFpsRange(range[0], range[1]);
                Log.d(logTag, "chosen FPS range: " + range[0] + " - " + range[1]);
                camera.setParameters(params);
            }
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            // The supported sizes are read only for the first camera set. Later cameras reuse that
            // cached list.
            if (supportedPreviewSizes == null) {
                supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            }
            setFps(camera);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);

        // A preview size is chosen only once a camera is set. The picture size read here sets the
        // aspect ratio that getBestSize matches.
        if (supportedPreviewSizes != null && camera != null) {

            Camera.Parameters camParams = camera.getParameters();
            Camera.Size size = camParams.getPictureSize();

            Log.d(logTag,"Picture Size is ****** " + size.width + " X " + size.height);
            Log.d(logTag, " **** Device Model is " + Build.MODEL);

            pictureWidth = size.width;
            pictureHeight = size.height;

            // This compares camera sizes with the measured view dimensions as they are. It can
            // return null, in which case onLayout falls back to the view size and surfaceChanged
            // keeps the camera's own preview size.
            previewSize = getBestSize(supportedPreviewSizes, width, height);
            if(previewSize != null)
                Log.d(logTag, " **** getBestSize() " + previewSize.width + " and height val is " + previewSize.height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            final View child = getChildAt(0);

            int viewWidth = r - l;
            int viewHeight = b - t;

            int previewWidth = viewWidth;
            int previewHeight = viewHeight;

            if (previewSize != null) {
                // seems width and height values are swapped initially
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }

            Log.d(logTag, "screen Width: " + viewWidth);
            Log.d(logTag, "screen Height: " + viewHeight);
            Log.d(logTag, "Preview Width: " + previewWidth);
            Log.d(logTag, "Preview Height: " + previewHeight);

            // The preview is scaled so its width equals the view width. For example, in a
            // 1080x1920 view with a 1280x960 preview size, the swapped size is 960x1280, the scale
            // is 1.125, and the result is 1080x1440. That is shorter than the view, so insetY is
            // (1920 - 1440) / 2 = 240 and the rect is (0, 240, 1080, 1680).
            double targetWidth = viewWidth;
            double unscaledPreviewWidth = previewWidth;
            double scaleFactor = targetWidth / unscaledPreviewWidth;

            double newPreviewHeight = previewHeight * scaleFactor;
            double newPreviewWidth = unscaledPreviewWidth * scaleFactor;

            int roundedWidth = (int) newPreviewWidth;

            // Because the width was scaled to the view width, insetX is 0 apart from rounding of
            // the double.
            int insetX = (viewWidth - roundedWidth) / 2;
            int insetY;
            if (newPreviewHeight < viewHeight) {
                int roundedHeight = (int) newPreviewHeight;
                insetY = (viewHeight - roundedHeight) / 2;
                previewRect = new Rect(insetX, insetY, roundedWidth + insetX, roundedHeight + insetY);

                // Requires a listener set through setPreviewLayoutListener before the first
                // layout. It receives the same rect the child is laid out with.
                previewLayoutListener.onPreviewRectChanged(previewRect);

                child.layout(insetX, insetY, roundedWidth + insetX, roundedHeight + insetY);
            } else {
                // scaled height fills or exceeds the view: anchor the preview at the top
                previewRect = new Rect(insetX, 0, roundedWidth + insetX, (int) newPreviewHeight);

                previewLayoutListener.onPreviewRectChanged(previewRect);

                child.layout(insetX, 0, roundedWidth + insetX, (int) newPreviewHeight);
            }
        }
    }

    /**
     * Returns the size whose aspect ratio lies within 0.1 of the picture aspect ratio and which is
     * closest to (width, height) by straight-line distance. It returns null when no size passes
     * the ratio test. While pictureHeight is 0, the target ratio stays 0, and only sizes with a
     * ratio of at most 0.1 could pass.
     */
    public Camera.Size getBestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size bestSize = null;
        double targetRatio = 0;
        if (pictureHeight > 0)
            targetRatio = (double) pictureWidth / pictureHeight;

        double minDistance = Double.MAX_VALUE;

        for (Camera.Size s : sizes) {
            double r = (double) s.width / s.height;
            // For example, a 4000x3000 picture gives a target of 1.333. A 1920x1080 size (1.778)
            // is skipped, while 1280x960 (1.333) is kept.
            if (Math.abs(r - targetRatio) > 0.1) continue;

            // Where two sizes are equally distant, the strict comparison keeps the one listed
            // earlier.
            double distance = Math.sqrt(Math.pow((s.width - width), 2) + Math.pow((s.height - height), 2));
            if (distance < minDistance) {
                minDistance = distance;
                bestSize = s;
            }
        }
        return bestSize;
    }

    @SuppressLint("NewApi")
    public void setCameraOrientation() {
        // This is the rotation used when the SDK check fails. Otherwise it is replaced by the
        // computed value.
        int result = 90;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            // Information is read for camera id 0, whichever Camera object was passed to
            // setCamera.
            android.hardware.Camera.getCameraInfo(0, info);
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getRotation();
            int degree = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }


            Log.d(logTag, "Orientation: " + info.orientation);
            // Adding 360 keeps the value non-negative before the modulo. For example, a sensor
            // orientation of 90 gives 90 with the display at ROTATION_0, and 0 with the display at
            // ROTATION_90.
            result = (info.orientation - degree + 360) % 360;
            Log.d(logTag, "RESULT of setDisplayOrientation ************: " + result);
        }
        if (camera != null) {
            camera.setDisplayOrientation(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            if (camera != null) {
                setCameraOrientation();
                // Stored only when a camera is present, so resumePreview has no surface to
                // reattach if no camera was set at creation.
                surfaceHolder = holder;
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(logTag, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();


            CameraSettings cameraSettings = new CameraSettings(getContext());
            String flash = cameraSettings.getFlashMode();
            // An empty stored flash mode leaves the camera's current flash setting unchanged.
            if(flash.length() > 0)
                parameters.setFlashMode(flash);

            // The listener is told the preview is ready before the new parameters are applied and
            // the preview starts. It must already have been set, or this call fails.
            previewLayoutListener.onPreviewReady();

            // Uses the size chosen in onMeasure; without one the camera keeps its own size.
            if (previewSize != null)
                parameters.setPreviewSize(previewSize.width, previewSize.height);

            // The preview is stopped before the parameters are applied because the preview size
            // cannot change while a preview is running. It is then restarted with the new
            // settings.
            camera.stopPreview();
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    // restarts the preview after pausePreview()
    public void resumePreview()
    {
        // Does nothing unless pausePreview ran first. Calling it twice only restarts the preview
        // once.
        if(paused)
        {
            // re-assign SurfaceHolder to camera object
            setCameraOrientation();

            if (camera != null) {
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Camera.Parameters parameters = camera.getParameters();
                if (previewSize != null)
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(parameters);
                camera.startPreview();
            }

            paused = false;
        }
    }

    public void pausePreview()
    {
        // The flag is set even when no camera exists, so a later resumePreview still clears it.
        paused = true;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public boolean isPreviewActive()
    {
        return !paused;
    }

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor is relative to the previous scale event, so multiplying accumulates
            // the pinch. For example, a level of 2 and a factor of 1.5 gives 3, which is reported
            // as 2. The level is clamped to between 1 and maxZoom, and a maxZoom below 1 still
            // yields 1.
            float delta = detector.getScaleFactor();
            zoomLevel *= delta;
            zoomLevel = Math.max(1, Math.min(zoomLevel, maxZoom));

            if(zoomListener != null) zoomListener.onZoomChanged(Math.round(zoomLevel) - 1);
            return true;
        }


    }

    public void setZoomLevel(int value)
    {
        // Sets the same multiplier that pinches update, before any clamping. The next scale event
        // multiplies it and then clamps it.
        zoomLevel = value;
    }

    public interface ZoomListener
    {
        void onZoomStart();
        /**
         * Receives the rounded multiplier minus 1, so the values run from 0 up to maxZoom - 1.
         */
        void onZoomChanged(int value);
    }

    // notified of the preview's on-screen bounds after layout and when the preview is about to start
    public interface PreviewLayoutListener
    {
        void onPreviewRectChanged(Rect dimensions);
        void onPreviewReady();
    }
}
