/*
 * Runs a full-screen camera that captures JPEG photos, either as one shot that ends the screen at
 * once or as a batch of numbered shots written into a folder given by the launching intent.
 * onCreate stacks the preview, a grid and level overlay and the inflated controls; onResume opens
 * the camera and applies picture size and focus mode, and onPause releases it. Once the preview
 * reports ready, onPreviewReady sets focus, zoom, flash and the resolution list, and only after
 * that can takePicture fire. A capture goes from onClick through an optional autofocus to
 * takePicture, pictureCallback and savePicture, which either finishes with a result or advances
 * the sequence for the next shot. Flash, grid, balancer and picture size choices are kept in
 * CameraSettings.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import ae.ellalia.android.R;

import com.ellalia.android.ellalia.CameraComponent.CameraSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Activity with a custom camera for taking photos
 */
public class CameraActivity extends Activity implements View.OnClickListener, CameraPreview.PreviewLayoutListener, ClearImagesTask.ClearFinishedListener {
    /**
     * True only while savePicture is writing; while set, takePicture, applyRotation and both
     * batch-mode switches do nothing.
     */
    private boolean saving = false;
    private int screenWidth;
    private int screenHeight;
    /**
     * Picture size used for every capture; buildResolutionList and the resolution dialog set it,
     * and takePicture writes it into the camera parameters before each shot.
     */
    private int pictureWidth;
    private int pictureHeight;
    private String folderName;
    private String imageName;
    /**
     * Set in onPreviewReady: true when the camera runs in FOCUS_MODE_AUTO, so a capture must first
     * call autoFocus; false under continuous focus.
     */
    private boolean autoFocusEnabled;
    
    // 0 for single mode, 1 for multiple batch mode
    private int batchMode;

    // Camera instance
    private Camera camera;
    private CameraSettings cameraSettings;
    private CameraOrientationListener orientationListener;

    // Preview, grid overlay, and interface View 's
    private CameraPreview cameraPreview;
    private LevelIndicatorView gridOverlay;
    private RelativeLayout captureLayout;
    private VerticalSeekBar zoomSeekBar;
    private ImageView focusImage;
    private boolean previewReady = false;

    // UI controls and resources
    private Integer initialSequence;
    private ImageButton flashButton;
    private ImageButton gridButton;
    private ImageButton balancerButton;
    private CaptureButton captureButton;
    private ImageButton settingsButton;
    private ImageButton resolutionButton;
    private LinearLayout settingsLayout;
    private ImageButton singleBatchButton;
    private ImageButton multipleBatchButton;
    private ImageButton saveBatchButton;
    private ImageButton cancelBatchButton;
    
    private Dialog resolutionDialog;
    private CharSequence[] resolutionNames;

    private boolean zoomSupported = false;
    private int maxZoom = -1;

    /**
     * Number used to name the next image; savePicture raises it by one after each written batch
     * picture.
     */
    private Integer sequence;
    /**
     * Count of pictures saved in this batch, shown as text on the capture button.
     */
    private Integer batchCount = 0;
    /**
     * Mirrors the enabled state of the buttons; the zoom listener only moves or shows the seek bar
     * while this is true.
     */
    private boolean controlsEnabled =true;
    private Boolean settingsVisible = false;
    private boolean batchStarted = false;
    /**
     * Set in onCreate when the device lacks a hardware back or home key; onPreviewRectChanged uses
     * it to pick its margins.
     */
    private boolean hasNavigationBar;
    // Generate Resolution List
    ArrayList<Pair<Double, Camera.Size>> resolutionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full screen height is kept for onPreviewRectChanged, which compares the preview
        // rectangle against it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Launch extras supply the starting sequence, the target folder and an optional fixed
        // image path; without extras those fields stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            initialSequence = extras.getInt("Sequence");
            sequence = initialSequence;
            folderName = extras.getString("FolderName");
            imageName = extras.getString("ImageName");
            Log.d("Bug","SEQ: "+sequence);
            Log.d("Bug","FolderNmae: "+folderName);
            Log.d("Bug","ImageName: "+imageName);

        }
        
        cameraSettings = new CameraSettings(getBaseContext());
        orientationListener = new CameraOrientationListener(this);

        // Contruct Viewfinder using CameraPreview
        cameraPreview = new CameraPreview(this);
        // The preview is the base view; the overlay and the controls are added after it, so they
        // are drawn above it in that order.
        setContentView(cameraPreview);
        cameraPreview.setOnZoomChangedListener(zoomChangedListener);
        cameraPreview.setPreviewLayoutListener(this);

        // Contruct Grid Overlay
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        gridOverlay = new LevelIndicatorView(this);
        this.addContentView(gridOverlay, params);
        gridOverlay.setSensorEnabled(cameraSettings.isBalancerEnabled());

        // Inflate UI controls
        View controllerContainer = LayoutInflater.from(getBaseContext()).inflate(R.layout.camera_controllers, null);
        this.addContentView(controllerContainer, params);

        captureLayout = (RelativeLayout)controllerContainer.findViewById(R.id.captureLayout);
        zoomSeekBar = (VerticalSeekBar) controllerContainer.findViewById(R.id.zoomSeekBar);
        zoomSeekBar.setOnSeekBarChangeListener(zoomSeekBarListener);
        zoomSeekBar.setAutoHide(true, 3000L);
        resolutionButton = (ImageButton)this.findViewById(R.id.btnResoluation);
        resolutionButton.setOnClickListener(this);
        gridButton = (ImageButton) this.findViewById(R.id.btnGrid);
        gridButton.setOnClickListener(this);
        // Only grid modes 1 and 2 are restored here; any other saved value leaves the overlay in
        // its default mode and the button with its layout image.
        if (cameraSettings.getGridMode() == 1) {
            gridOverlay.setMode(1);
            gridButton.setImageResource(R.drawable.btn_grid);
        } else if (cameraSettings.getGridMode() == 2) {
            gridOverlay.setMode(2);
            gridButton.setImageResource(R.drawable.btn_corner_on);
        }
        balancerButton = (ImageButton) this.findViewById(R.id.btnBalancer);
        balancerButton.setOnClickListener(this);

        if (gridOverlay.isSensorEnabled()) {
            balancerButton.setImageResource(R.drawable.btn_balancer_on);
        } else {
            balancerButton.setImageResource(R.drawable.btn_balancer_off);
        }
        flashButton = (ImageButton) this.findViewById(R.id.btnFlash);
        flashButton.setOnClickListener(this);
        captureButton = (CaptureButton) this.findViewById(R.id.btnCapture);
        captureButton.setOnClickListener(this);
        settingsButton = (ImageButton) this.findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(this);
        
        settingsLayout = (LinearLayout)this.findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.INVISIBLE);
        
        singleBatchButton = (ImageButton)this.findViewById(R.id.btnSingleBatch);
        singleBatchButton.setOnClickListener(this);
        singleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));
        multipleBatchButton = (ImageButton)this.findViewById(R.id.btnMultipleBatch);
        multipleBatchButton.setOnClickListener(this);
        focusImage = (ImageView)this.findViewById(R.id.imgFocus);

        saveBatchButton = (ImageButton)this.findViewById(R.id.btnSaveBatch);
        saveBatchButton.setOnClickListener(this);
        cancelBatchButton = (ImageButton)this.findViewById(R.id.btnCancelBatch);
        cancelBatchButton.setOnClickListener(this);

        // When a soft navigation bar is assumed, the capture controls are lifted 50dp so they sit
        // above it instead of under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            boolean hasBackButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            if(!hasBackButton || !hasHomeButton){
                hasNavigationBar = true;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int marginBottom50dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                lp.setMargins(0, 0, 0, marginBottom50dp);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                captureLayout.setLayoutParams(lp);
            }
        }
        // settingsVisible starts false, so this call makes the settings panel visible; the device
        // starts in batch mode, with the counter showing 0.
        toggleSettings();
        setMultipleBatchMode();
        // takePicture only captures when previewReady is true, and previewReady is set only by
        // onPreviewReady.
        takePicture();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Bug","onResume");
        // Clears any saving flag left from before the pause so that captures and mode switches
        // work again.
        saving = false;
        if (gridOverlay.isSensorEnabled()) gridOverlay.updateSensorRegistration(true);

        // Any RuntimeException while opening or configuring, including a null camera from
        // Camera.open, is caught and reported with the FatalCameraError toast.
        try {
            camera = Camera.open();
      	  	cameraPreview.setCamera(camera);

            // buildResolutionList must run before the parameters are read below, because it sets
            // pictureWidth and pictureHeight.
            resolutionNames = buildResolutionList();

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureSize(pictureWidth, pictureHeight);
            parameters.setPictureFormat(ImageFormat.JPEG);
            camera.cancelAutoFocus();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if(supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            cameraPreview.resumePreview();
            cameraPreview.attachSurfaceCallback();
        } catch (RuntimeException e) {
            // Unknown error creating camera layout
            e.printStackTrace();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.FatalCameraError), Toast.LENGTH_LONG);
            toast.show();
        }

        if (camera == null) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.CameraError), Toast.LENGTH_LONG);
            toast.show();
        } else if (previewReady) {
            cameraPreview.setZoomLevel(zoomSeekBar.getProgress() + 1);
            cameraPreview.invalidate();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(zoomSeekBar.getProgress());
            camera.cancelAutoFocus();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if(supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            setControlsEnabled(true);
        }

        orientationListener.enable();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Turns the icons to match the device rotation; the mode buttons are animated only while they
     * are visible, and the capture button is turned at every API level.
     */
    public void rotateIcons(int rotation) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if(singleBatchButton.getVisibility() == View.VISIBLE){
                ObjectAnimator.ofFloat(singleBatchButton, "rotation", rotation).start();
                ObjectAnimator.ofFloat(multipleBatchButton, "rotation", rotation).start();
                ObjectAnimator.ofFloat(cancelBatchButton, "rotation", rotation).start();
            } else{
                ObjectAnimator.ofFloat(cancelBatchButton, "rotation", rotation).start();
            }
            ObjectAnimator.ofFloat(saveBatchButton, "rotation", rotation).start();
            ObjectAnimator.ofFloat(flashButton, "rotation", rotation).start();
        }

        ObjectAnimator.ofFloat(captureButton, "rotation", rotation).start();
    }

    
    @Override
    protected void onPause() {
        super.onPause();

        // The preview is paused and detached before release so that it never uses a released
        // camera; camera is set to null so onClick and applyRotation skip their work until
        // onResume opens it again.
        orientationListener.disable();
        gridOverlay.updateSensorRegistration(false);
        focusImage.setVisibility(View.INVISIBLE);
        focusImage.setImageResource(R.drawable.img_unfocused);

        if (camera != null) {
            cameraPreview.pausePreview();
            cameraPreview.setCamera(null);

            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks are ignored while no camera is open.
        if (camera != null) {
            switch (v.getId()) {
                case R.id.btnFlash:
                    toggleFlash();
                    break;
                case R.id.btnBalancer:
                    toggleBalancer();
                    break;
                case R.id.btnGrid:
                    toggleGrid();
                    break;
                case R.id.btnSingleBatch:
                    setSingleBatchMode();
                    break;
                case R.id.btnMultipleBatch:
                    setMultipleBatchMode();
                    break;
                case R.id.btnSettings:
                    toggleSettings();
                    break;
                case R.id.btnResoluation:
                    showResolutionDialog();
                    break;
                case R.id.btnCapture:
                	captureTime = new Date().getTime();
                	// The capture button stays disabled until pictureCallback re-enables it; under
                	// FOCUS_MODE_AUTO the shot waits for autoFocusCallback, otherwise it is taken
                	// at once.
                	captureButton.setEnabled(false);
                    if (autoFocusEnabled) {
                        camera.autoFocus(autoFocusCallback);
                    } else {
                        takePicture();
                    }
                    break;
                case R.id.btnSaveBatch:
                    // return the batch immediately
                    finishWithResult(RESULT_OK);
                    break;
                case R.id.btnCancelBatch:
                    startBatchClear();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The IS_BATCH_MODE extra tells the caller whether the result came from a batch or a single
     * shot.
     */
    private void finishWithResult(int result) {
        Intent data = new Intent();
        data.putExtra("IS_BATCH_MODE", captureButton.isBatchModeEnabled());
        setResult(result, data);
        this.finish();
    }

    /**
     * Changes only when the mode differs and no save is running; a repeated click on the active
     * mode does nothing.
     */
    private void setSingleBatchMode(){
        if(batchMode == 1 && saving == false){
            singleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));
            multipleBatchButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            batchMode = 0;
            captureButton.setBatchModeEnabled(false);
        }
    }

    private void setMultipleBatchMode(){
        if(batchMode == 0 && saving == false){
            singleBatchButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            multipleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));
            batchMode = 1;
            captureButton.setBatchModeEnabled(true);
            // The counter text is refreshed so the button shows how many batch pictures are
            // already saved.
            captureButton.setSequence(batchCount.toString());
        }
    }

    private void toggleSettings() {
        if(!settingsVisible){
            settingsLayout.setVisibility(View.VISIBLE);
            settingsVisible = true;
        }else{
            settingsLayout.setVisibility(View.INVISIBLE);
            settingsVisible = false;
        }
    }

    private long captureTime = 0L;
    private long lastCaptureTime = 0L;
    private void takePicture(){
    	// A capture needs a ready and running preview and no save in progress; otherwise the call
    	// returns without doing anything.
    	if (previewReady && !saving && cameraPreview.isPreviewActive()) {
            Camera.Parameters parameters = camera.getParameters();

            parameters.setPictureSize(pictureWidth, pictureHeight);
            camera.setParameters(parameters);

            // Save and cancel are hidden during a batch shot and shown again by pictureCallback;
            // the mode buttons are hidden on the first shot, before sequence has been advanced.
            if (captureButton.isBatchModeEnabled()) {
                saveBatchButton.setVisibility(View.GONE);
                cancelBatchButton.setVisibility(View.GONE);

                if(initialSequence == sequence){
                    singleBatchButton.setVisibility(View.GONE);
                    multipleBatchButton.setVisibility(View.GONE);
                }
            }


            // Controls stay disabled until savePicture enables them again in batch mode; in single
            // mode the activity finishes instead.
            setControlsEnabled(false);
            camera.takePicture(shutterCallback, null, pictureCallback);
        }
       
    }
    /**
     * Cycles ON to AUTO to OFF and back to ON; any other mode is left as it is, but it is still
     * stored in the settings.
     */
    private void toggleFlash() {
        Camera.Parameters parameters = camera.getParameters();
        // Brute force toggle of flash
        if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            flashButton.setImageResource(R.drawable.btn_flash_auto);
        } else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashButton.setImageResource(R.drawable.btn_flash_off);
        } else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            flashButton.setImageResource(R.drawable.btn_flash_on);
        }
        camera.setParameters(parameters);

        // Save settings for next boot
        cameraSettings.setFlashMode(parameters.getFlashMode());
    }

    private void toggleBalancer() {
        if (gridOverlay.isSensorEnabled()) {
            balancerButton.setImageResource(R.drawable.btn_balancer_off);
            gridOverlay.setSensorEnabled(false);
            cameraSettings.setBalancerEnabled(false);
        } else {
            balancerButton.setImageResource(R.drawable.btn_balancer_on);
            gridOverlay.setSensorEnabled(true);
            cameraSettings.setBalancerEnabled(true);
        }
    }

    /**
     * Cycles grid mode 1 to 2 to 0 to 1, and any other value goes to 1, storing each new mode in
     * the settings.
     */
    private void toggleGrid() {
        if (gridOverlay.getMode() == 1) {
            gridOverlay.setMode(2);
            cameraSettings.setGridMode(2);
            gridButton.setImageResource(R.drawable.btn_corner_on);
        } else if (gridOverlay.getMode() == 2) {
            gridOverlay.setMode(0);
            cameraSettings.setGridMode(0);
            gridButton.setImageResource(R.drawable.btn_grid_corner_off);
        } else {
            gridOverlay.setMode(1);
            cameraSettings.setGridMode(1);
            gridButton.setImageResource(R.drawable.btn_grid);
        }
    }

    private void showResolutionDialog() {
        // The dialog is built once and cached; its preselected item is the size matching
        // pictureWidth and pictureHeight at that first build, or item 0 if none matches.
        if (resolutionDialog == null) {
            int selID = 0;
            for (int ii = 0; ii < resolutionList.size(); ii ++) {
                Camera.Size size = resolutionList.get(ii).second;
                if (size.width == pictureWidth && size.height == pictureHeight) {
                    selID = ii;
                    break;
                }
            }
            
            // Create the camera resolution dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.Resolution))
                .setSingleChoiceItems(resolutionNames, selID, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new size resets zoom to 0 both on the seek bar and in the parameters,
                        // and requestLayout makes the preview lay itself out again for the new
                        // size.
                        resolutionDialog.dismiss();
                        Camera.Parameters parameters = camera.getParameters();
                        Camera.Size size = resolutionList.get(which).second;
                        cameraSettings.setPictureWidth(size.width);
                        cameraSettings.setPictureHeight(size.height);
                        pictureHeight = size.height;
                        pictureWidth = size.width;
                        zoomSeekBar.setProgressAndThumb(0);
                        parameters.setZoom(0);
                        parameters.setPictureSize(size.width, size.height);
                        parameters.setPictureFormat(ImageFormat.JPEG);

                       Log.d("Bug","Zoom value is :"+zoomSeekBar.getProgress());
                        camera.setParameters(parameters);
                        cameraPreview.requestLayout();
                    }
                }
            );
            resolutionDialog = builder.create();
        }
        resolutionDialog.show();
    }
    
    /**
     * ClearImagesTask gets the folder and the sequence range of this batch, and reports back
     * through onClearFinished, which ends the activity with RESULT_CANCELED.
     */
    private void startBatchClear() {
        ClearImagesTask clearTask = new ClearImagesTask(folderName, initialSequence, sequence, this,this);
    	
    	clearTask.execute(new Void[]{null, null, null});
    }
    
    /**
     * Only the listed buttons change; save, cancel and the zoom bar are handled elsewhere.
     */
    private void setControlsEnabled (boolean flag) {
        controlsEnabled = flag;
        flashButton.setEnabled(controlsEnabled);
        balancerButton.setEnabled(controlsEnabled);
        captureButton.setEnabled(controlsEnabled);
        singleBatchButton.setEnabled(controlsEnabled);
        multipleBatchButton.setEnabled(controlsEnabled);
        gridButton.setEnabled(controlsEnabled);
        resolutionButton.setEnabled(controlsEnabled);
        settingsButton.setEnabled(controlsEnabled);
    }
    
    /**
     * Builds the dialog labels and resolutionList from the supported picture sizes and sets
     * pictureWidth and pictureHeight; resolutionNames and resolutionList always match index for
     * index.
     */
    private CharSequence[] buildResolutionList() {
        // Create the camera resolution list, largest first
        List<Camera.Size> availableSizes = camera.getParameters().getSupportedPictureSizes();
        cameraSettings = new CameraSettings(this.getApplicationContext());

        ArrayList<Pair<Double, Camera.Size>> sizeList = new ArrayList<Pair<Double, Camera.Size>>();

        resolutionList = new ArrayList<Pair<Double, Camera.Size>>();
        for (int ii = 0; ii < availableSizes.size(); ii++) {
            Camera.Size available = availableSizes.get(ii);
            // The sort key is the size in megapixels, for example 4160x3120 gives 12.98.
            float megapixelKey = ((float)available.width * available.height)/1000000f;
            sizeList.add(new Pair<Double, Camera.Size>((double)megapixelKey, available));
        }

        Collections.sort(sizeList, new Comparator<Pair<Double, Camera.Size>>() {
            @Override
            public int compare(Pair<Double, Camera.Size> left, Pair<Double, Camera.Size> right) {
                return left.first.compareTo(right.first);
            }
        });
        // Sorting ascending and then reversing puts the largest area first, so the first size kept
        // for each rounded megapixel count is the largest one.
        Collections.reverse(sizeList);

        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<Integer> foundList = new ArrayList<Integer>();
        for (int ii = 0; ii < sizeList.size(); ii++) {
            Camera.Size availableSize = sizeList.get(ii).second;
            // Only sizes at least 1024 wide are offered, one per rounded megapixel count; for
            // example 3264x2448 rounds to 8M and is kept, while a later 3200x2400, also 8M, is
            // skipped.
            if (availableSize.width >= 1024) {
                // Determine the megapixels
                int megapixels = (int)Math.round(((double)availableSize.width * availableSize.height)/1000000.0);
                if (megapixels > 0) {
                    String megapixelString = megapixels + "M (" + availableSize.width + "X" + availableSize.height + ")";
                    if (!foundList.contains(megapixels)) {
                        resolutionList.add(sizeList.get(ii));
                        entries.add(megapixelString);
                        foundList.add(megapixels);
                    }
                }
            }
        }
        // When no size is 1024 wide, only the largest size is offered, labelled in kilopixels;
        // 800x600 gives 480000 pixels and the label 480K (800X600).
        if (resolutionList.size() == 0) {
            Camera.Size availableSize = sizeList.get(0).second;
            // Determine the kilopixels
            int kilopixels = (int)Math.round(((double)availableSize.width * availableSize.height)/1000.0);
            if (kilopixels > 0) {
                String kilopixelString = kilopixels + "K (" + availableSize.width + "X" + availableSize.height + ")";
                if (!foundList.contains(kilopixels)) {
                    resolutionList.add(sizeList.get(0));
                    entries.add(kilopixelString);
                    foundList.add(kilopixels);
                }
            }
        }

        // Set the largest as default if no size has been saved
        if (cameraSettings.getPictureWidth() == 0) {
            pictureHeight =  resolutionList.get(0).second.height;
            pictureWidth = resolutionList.get(0).second.width;
        } else {
            pictureWidth = cameraSettings.getPictureWidth();
            pictureHeight = cameraSettings.getPictureHeight();
        }

        return entries.toArray(new CharSequence[entries.size()]);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       Log.d("Bug","entered back");
        // Back during a batch clears the batch images and then finishes through onClearFinished,
        // and the key is consumed; in single mode back falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (captureButton.isBatchModeEnabled() ) {
                startBatchClear();
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Do not handle the hardware camera key
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    ///////////////////////////////////////////////////////////
    // Inner Classes

    // called from ClearImagesTask
    @Override
    public void onClearFinished() {
        setResult(RESULT_CANCELED);
        finish();
	}

    /**
     * Runs after each capture: it pauses the preview, saves the data, then resets the focus mode
     * so the next shot focuses as before.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	cameraPreview.pausePreview();

            // Save this image to disk
            savePicture(data);
            captureButton.setEnabled(true);


            // The outer field is named explicitly because the callback parameter has the same
            // name.
            Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
            CameraActivity.this.camera.cancelAutoFocus();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if(supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            CameraActivity.this.camera.setParameters(parameters);
            // Save and cancel reappear after each batch shot, undoing takePicture hiding them.
            if(batchMode == 1){
                saveBatchButton.setVisibility(View.VISIBLE);
                cancelBatchButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Called at the moment of capture; it does nothing.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    private SeekBar.OnSeekBarChangeListener zoomSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        // Seek bar progress is the camera zoom index, and the preview gets the same value plus
        // one.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	cameraPreview.setZoomLevel(progress + 1);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(progress);
            camera.setParameters(parameters);
        }
    };
    
    /**
     * Receives zoom changes made on the preview and mirrors them on the seek bar, but only when
     * zoom is supported and the controls are enabled.
     */
    private CameraPreview.ZoomListener zoomChangedListener = new CameraPreview.ZoomListener() {

        @Override
        public void onZoomChanged(int zoom) {
           
            if (zoomSupported) {
                if (controlsEnabled) {
                    zoomSeekBar.setProgressAndThumb(zoom);
                }
            }
        }
        @Override
		public void onZoomStart() {
			   if (zoomSupported) {
		            if (controlsEnabled) {
		                // The bar is shown when a zoom gesture starts and hides itself after the
		                // 3000 ms set in onCreate.
		                zoomSeekBar.show();
		            }
		        }
			
		}
    };
    
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Auto focus has finished, capture image
            takePicture();
        }
    };
    
    private void savePicture(byte[] data) {
        saving = true;
      
        String path = "";
        // A non-empty imageName is used as the full path; otherwise the file is
        // Image_<sequence>.jpg in folderName, for example sequence 5 gives Image_5.jpg and the
        // next shot Image_6.jpg; with both empty the path stays empty, the write fails and
        // pictureWritten stays false.
        if(imageName.length() >0){
            path = imageName;
        }else if (folderName.length() >0){
            path = folderName+"/Image_"+sequence + ".jpg";
        }
        String originalImagePath = folderName+"/original/Image_"+sequence + ".jpg";
        Log.d("Bug","File NAME: "+path);
        File file = new File(path);
        boolean pictureWritten = false;
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // No bitmap is made: only the bounds are decoded, to check the file. pictureWritten becomes
            // true whenever the write and this call finish without throwing.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            pictureWritten = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        saving = false;
        // In batch mode the screen stays open for the next shot, and sequence and batchCount each
        // move forward by one once the file was written. In single mode the activity ends with OK
        // if the file was written, else CANCELED.
        if (captureButton.isBatchModeEnabled()) {
            setControlsEnabled(true);
            if (pictureWritten) {
                sequence ++;
                batchCount++;
            }
            // After a failed write the counter and sequence keep their values, so the next shot
            // reuses the same file name.
            captureButton.setSequence(batchCount.toString());
            cameraPreview.resumePreview();

        } else {
            // Automatically select the photo and return
            if (pictureWritten) {
                finishWithResult(RESULT_OK);
            } else {
                finishWithResult(RESULT_CANCELED);
            }
        }
    }

    /**
     * Set the rotation parameter of the camera
     * @param rotation
     */
    public void applyRotation(int rotation) {
        if (camera != null) {
            try {
                // Only one action can be applied at a time
                if (!saving) {
                	Log.d("Bug","rotation value: "+rotation);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPictureSize(parameters.getPictureSize().width, parameters.getPictureSize().height);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.setRotation(rotation);
                    parameters.setZoom(parameters.getZoom());
                    camera.setParameters(parameters);

                }
            } catch (RuntimeException e) {
            	Log.d("Bug","Exceptionnnnnnnnnnnnnnnnnnnnn " + e);
            	e.printStackTrace();
            }  
        }
    }
    
    /**
     * Continuation of onCreate code invoked once the CameraPreview has been obtained
     */
    @Override
    public void onPreviewReady() {
    	// Sets previewReady first so that takePicture can capture from now on, even when no camera
    	// is open.
    	previewReady = true;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();

            camera.cancelAutoFocus();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous focus is preferred and needs no autofocus call before capture; under
            // FOCUS_MODE_AUTO, autoFocusEnabled makes onClick focus first; if neither mode is
            // supported, autoFocusEnabled keeps its previous value.
            if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                autoFocusEnabled =false;
            } else if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusEnabled =true;
            }

            // Setup the zoom level for the viewfinder and seekbar
            if (parameters.isZoomSupported()) {
                maxZoom = parameters.getMaxZoom();
                cameraPreview.setMaxZoom(maxZoom);
                zoomSupported = true;
            } else {
                // Hide the Zoom Bar if Zoom is not supported
                zoomSeekBar.setVisibility(View.INVISIBLE);
            }

            setupFlashMode(parameters);

            // Build the resolution list
            resolutionNames = buildResolutionList();
            
            // Update the zoom seekbar with the max zoom value
            zoomSeekBar.setMax(maxZoom - 1);

            // Commits the focus and flash values set above in one call.
            camera.setParameters(parameters);
        }
    }
    @Override
    public void onPreviewRectChanged(Rect rect) {
        int screenbottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
        int screenTop = screenbottom;
        if(hasNavigationBar){
            screenbottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            screenTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
        }
        if(rect.height() >= screenHeight){

            rect.top = screenTop;
            rect.bottom = screenHeight-screenTop;
        }else{
            rect.top = rect.top+screenbottom;
            rect.bottom = rect.bottom - screenbottom;
        }

        gridOverlay.setPreviewBounds(rect);
    }
    
    /**
     * Set the initial state of the flashButton
     */
    public void setupFlashMode(Camera.Parameters parameters) {
        if (hasFlashSupport() == false) {
            // Flash is not supported, hide the button
            flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
            String flashMode = parameters.getFlashMode();
            String previousFlashMode = cameraSettings.getFlashMode();
            // A stored mode that is not empty wins; otherwise a mode other than AUTO, OFF or ON is
            // replaced by AUTO.
            if (previousFlashMode.length() > 0) {
                // Set previous values back into parameters
                parameters.setFlashMode(previousFlashMode);
            } else {
                // Default supports, force auto if not already set
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) == false &&
                    flashMode.equals(Camera.Parameters.FLASH_MODE_OFF) == false &&
                    flashMode.equals(Camera.Parameters.FLASH_MODE_ON) == false) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }

            // Show the image matching the current flash mode
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                flashButton.setImageResource(R.drawable.btn_flash_on);
            } else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashButton.setImageResource(R.drawable.btn_flash_auto);
            } else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashButton.setImageResource(R.drawable.btn_flash_off);
            }
        }
    }
    
    /**
     * Flash counts as supported only when FLASH_MODE_ON is in the list; a null list gives false.
     */
    private boolean hasFlashSupport() {
        boolean flashSupported = false;
        List<String> supported = this.camera.getParameters().getSupportedFlashModes();
        
        if (supported == null) {
            return flashSupported;
        }
        
        for (String mode : supported) {
            if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
                flashSupported = true;
                break;
            }
        }
        
        return flashSupported;
    }

}
