/*
 * Robolectric tests for the camera screen's controls, its saved settings and how it handles shots.
 * A Camera shadow is used whose takePicture returns a known JPEG. setUpCamera gives the shadow
 * camera its parameters and builds the photo. openCamera starts CameraActivity and fires the
 * surface callbacks. Each test then clicks controls and checks camera parameters, CameraSettings,
 * files in a fresh folder and the activity's result. The Parameters returned by setUpCamera are
 * read after the screen acts, and the assertions show they carry the screen's changes.
 */
package com.ellalia.android.ellalia.CameraComponent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.view.MotionEvent;
import android.view.View;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.CameraComponent.camera.CameraActivity;
import com.ellalia.android.ellalia.CameraComponent.camera.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import ae.ellalia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow is registered for the whole class, so every Camera.takePicture call in these tests
 * hands back PhotoCamera.photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraControlsTest.PhotoCamera.class)
public class CameraControlsTest {

    /** The device's camera: its shutter hands the picture callback the JPEG of PhotoCamera.photo. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        public static byte[] photo;
        /**
         * The Camera behind this shadow; it is passed to the callback as the camera argument.
         */
        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the JPEG callback, synchronously; the shutter and raw callbacks are never
            // invoked.
            jpeg.onPictureTaken(photo, real);
        }
    }

    /** A camera with flash, zoom and picture sizes, its flash on auto; a page photo for its shutter. */
    public static Camera.Parameters setUpCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered as camera id 0, so Camera.open() finds a back camera.
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The keys are the Camera.Parameters string keys; the -values lists are what the screen
        // sees as supported.
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("flash-mode-values", "auto,on,off");
        parameters.set("flash-mode", "auto");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "5");
        // The resolution dialog lists these sizes, and item 1 is 1600x1200, as the test checks.
        parameters.set("picture-size-values", "4000x3000,1600x1200,800x600");
        // Released before the activity opens the camera itself.
        camera.release();
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        page.setPixel(10, 10, Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Used both by the shadow's takePicture and for the byte-for-byte comparison with the
        // saved file.
        PhotoCamera.photo = jpeg.toByteArray();
        return parameters;
    }

    /** Starts the camera screen and brings its preview surface up, as the system does. */
    public static CameraActivity openCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Expects the preview SurfaceView to be the first child of the first child of the content
        // view.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Calls each registered callback by hand, created first and then changed with the
            // view's current size.
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        return camera;
    }

    private Camera.Parameters parameters;
    private File folder;

    @Before
    public void camera() {
        parameters = setUpCamera();
        // The millisecond timestamp makes a new folder name for each test.
        folder = new File(AppConfig.getStorageDirectory() + System.currentTimeMillis());
        // mkdirs also creates the folder itself; the cancel test checks that the original
        // subfolder is removed.
        new File(folder, "original").mkdirs();
    }

    private Intent intent() {
        // Empty ImageName and Sequence 1; the assertions show the shots are named Image_1.jpg,
        // Image_2.jpg and so on.
        return new Intent().putExtra("FolderName", folder.getAbsolutePath()).putExtra("ImageName", "").putExtra("Sequence", 1);
    }

    @Test
    public void controlsAreKeptForTheNextTime() {
        CameraActivity camera = openCamera(intent());
        camera.findViewById(R.id.btnFlash).performClick();
        camera.findViewById(R.id.btnGrid).performClick();
        camera.findViewById(R.id.btnBalancer).performClick();
        // the zoom bar stands upright: a finger 30% down from its top asks for zoom 3 of 0-4
        View zoom = camera.findViewById(R.id.zoomSeekBar);
        float y = zoom.getHeight() * 0.3f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, zoom.getWidth() / 2f, y, 0));
        }
        // The zoom is written into the camera parameters while the finger moves.
        assertEquals(3, parameters.getZoom());
        camera.findViewById(R.id.btnResoluation).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2M (1600X1200)", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        // One flash click has taken auto to off; after the resolution change the zoom reads 0
        // again.
        assertEquals("off 1600 0", parameters.getFlashMode() + " " + parameters.getPictureSize().width + " " + parameters.getZoom());

        CameraSettings settings = new CameraSettings(RuntimeEnvironment.getApplication());
        // Grid 1 after one click, balancer on after one click, and size 1600x1200 saved.
        assertEquals("off 1 true 1600 1200", settings.getFlashMode() + " " + settings.getGridMode() + " "
                + settings.isBalancerEnabled() + " " + settings.getPictureWidth() + " " + settings.getPictureHeight());

        // The next time the camera starts in its own state; the screen puts the choices back.
        parameters.setFlashMode("auto");
        parameters.setPictureSize(800, 600);
        camera.finish();
        CameraActivity next = openCamera(intent());
        // Flash and size are put back from the settings, over the values changed just before.
        assertEquals("off 1600", parameters.getFlashMode() + " " + parameters.getPictureSize().width);
        assertEquals(R.drawable.btn_grid, icon(next, R.id.btnGrid));
        assertEquals(R.drawable.btn_balancer_on, icon(next, R.id.btnBalancer));
        // The icons show the restored states.
        assertEquals(R.drawable.btn_flash_off, icon(next, R.id.btnFlash));

        // flash goes off, on, auto; grid 1, 2, none
        next.findViewById(R.id.btnFlash).performClick();
        next.findViewById(R.id.btnGrid).performClick();
        next.findViewById(R.id.btnGrid).performClick();
        assertEquals("on 0", settings.getFlashMode() + " " + settings.getGridMode());
    }

    @Test
    public void previewWithoutAMatchingSizeOrACameraAndAShotNotWritten() {
        // The camera previews only in 16:9, its pictures are 4:3.
        parameters.set("preview-size-values", "1280x720");
        File later = new File(folder, "later");
        // Replaces FolderName with a folder that does not exist yet.
        CameraActivity batch = openCamera(intent().putExtra("FolderName", later.getAbsolutePath()));
        // The folder isn't there for the first shot: that one is not counted.
        batch.findViewById(R.id.btnCapture).performClick();
        later.mkdirs();
        batch.findViewById(R.id.btnCapture).performClick();
        // The second click writes Image_1.jpg, not Image_2.jpg: the failed first shot did not move
        // the number on.
        assertTrue(new File(later, "Image_1.jpg").exists());

        // A preview built directly, not through the activity, is paused and resumed; the test only
        // needs neither call to throw.
        CameraPreview preview = new CameraPreview(batch);
        preview.pausePreview();
        preview.resumePreview();
    }

    private static int icon(Activity screen, int button) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(((ImageButton) screen.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void singleShotReturnsItAndCancellingABatchDeletesItsShots() throws Exception {
        CameraActivity batch = openCamera(intent());
        batch.findViewById(R.id.btnCapture).performClick();
        batch.findViewById(R.id.btnCapture).performClick();
        // Two clicks, two files; the second is Image_2.jpg.
        assertTrue(new File(folder, "Image_2.jpg").exists());
        batch.findViewById(R.id.btnCancelBatch).performClick();
        // The looper is run until the activity is finishing, since the deletion and finish come
        // after the click.
        BackendRule.idleUntil(batch::isFinishing, 5000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(batch).getResultCode());
        assertFalse(new File(folder, "Image_1.jpg").exists() || new File(folder, "Image_2.jpg").exists());
        // Cancelling also removes the original subfolder made in @Before.
        assertFalse(new File(folder, "original").exists());

        CameraActivity single = openCamera(intent());
        // Switches from batch to single mode before shooting.
        single.findViewById(R.id.btnSingleBatch).performClick();
        single.findViewById(R.id.btnCapture).performClick();
        // In single mode the first shot finishes the activity at once, without any idling.
        assertTrue(single.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        // The default is true, so the check also fails when the extra is missing.
        assertFalse(shadowOf(single).getResultIntent().getBooleanExtra("IS_BATCH_MODE", true));
        // The saved file holds exactly the shadow's JPEG bytes.
        assertArrayEquals(PhotoCamera.photo, Files.readAllBytes(new File(folder, "Image_1.jpg").toPath()));
    }
}
