/*
 * Shows a bordered bitmap, lets the user drag a four-cornered crop outline over it, and reports
 * the corners in bitmap pixels. rotateImage records the bitmap and its sizes, and the first draw
 * calls updateImageBounds, which fits the image into the view and turns the corners given to
 * setCropRectangle into view pixels. onTouchEvent drags one corner or one edge per gesture and
 * checks the shape on release. setImageRotation turns the image and the corners by a quarter turn,
 * and getCropRectangle maps the corners back to bitmap pixels. The corners, imageBounds, upright
 * and zoomScale are the state they share.
 */
package com.ellalia.android.ellalia.CameraComponent.Enhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import ae.ellalia.android.R;

/**
 * Corner and midpoint fields are in view pixels, and imageBounds marks where the unbordered image
 * sits inside the view. Corner names keep following the image's own corners through quarter turns,
 * so after one right turn cornerTopLeft sits at the top-right of the screen.
 */
public class ImageCropper extends ImageView {

    private static final String TAG = "ImageCropper";
    private final Context context;
    /**
     * The bordered bitmap most recently built or shown. getFilterMask sizes its mask from it, and
     * setImageRotation replaces it with the turned copy.
     */
    private Bitmap currentBitmap;
    /**
     * viewHeight and viewWidth are written only by onSizeChanged. setScales and setImageRotation
     * divide them by the image sizes.
     */
    private int viewHeight;
    private int viewWidth;

    /**
     * Null until updateImageBounds runs, and draw calls that method while it is null. Once set, it
     * is the view-pixel rectangle of the image inside its border, and clamping, bounds tests and
     * shading all read it.
     */
    private Rect imageBounds = null;
    private Path outlinePath;
    private Paint linePaint;
    /**
     * Ratio of the quarter-turned fit scale to the upright fit scale, set by setImageRotation and
     * reset to 1 by resetCropState. scaleCropPoints scales the corners about the view centre by
     * it, and getCropRectangle divides by it while not upright.
     */
    float zoomScale = 1f;
    /**
     * heightScale and widthScale are the view size over the bordered bitmap size on each axis.
     * Their minimum is the fit scale used by setCropRectangle and setImageRotation.
     */
    private float heightScale = 1f;
    private float widthScale = 1f;
    private Paint fillPaint;

    private Paint backgroundPaint;

    private Paint auxPaint;
    /**
     * imageHeight and imageWidth hold the bordered size recorded by rotateImage. setImageRotation
     * does not swap them, so after a quarter turn they still describe the unturned bitmap.
     */
    private float imageHeight;
    private float imageWidth;

    private int borderWidth;

    private Paint strokePaint;

    /**
     * Handle radius in pixels. It also sets the touch hit radius in onTouchEvent and the minimum
     * corner spacing in noPointsTooClose.
     */
    private int guideCircleRadius;
    /**
     * Sum of the quarter turns applied, in degrees: minus 90 for each left turn and plus 90 for
     * each right turn. getRotationAngle folds it into 0 to 359.
     */
    int rotationAngle;

    private int previewRadius;

    private int guideLineLength;

    /**
     * Last type passed to setImageRotation, 0 for left and 1 for right. rotateCropPoints reads it
     * to pick the turn direction.
     */
    private int rotationDirection;

    /**
     * Handle grabbed by the current gesture. 0, 2, 4 and 6 are the top-left, top-right,
     * bottom-right and bottom-left corners. 1, 3, 5 and 7 are the top, right, bottom and left
     * midpoints. -1 means no handle.
     */
    private int activeHandle = -1;

    private Toast toast;
    /**
     * rawWidth and rawHeight hold the rotated size before the border was added. The border on each
     * side is half the difference between them and imageWidth and imageHeight.
     */
    private int rawWidth;
    private int rawHeight;
    private float baseScale;
    /**
     * Flips on every setImageRotation call and is set back to true by resetCropState. It is true
     * after an even number of quarter turns and false after an odd number.
     */
    private boolean upright = true;
    /**
     * Stays true until updateImageBounds first sizes the bounds after construction or
     * resetCropState.
     */
    private boolean firstLayout = true;
    /**
     * Set by setImageRotation when the layout before the turn did not fit the width. Only
     * resetCropState clears it. While set, getCropRectangle scales by height.
     */
    private boolean rotated = false;

    private Paint previewPaint;
    /**
     * True while a corner handle is dragged, so that draw adds the preview circle. Mid-edge drags
     * never set it, and ACTION_UP clears it.
     */
    private boolean showPreview;

    /**
     * Set by resetCropState and cleared by setCropRectangle during first layout. While it is set,
     * updateImageBounds skips the full-bounds preset.
     */
    private boolean pendingReset;
    /**
     * True when the image fills the view width, as set by updateImageBounds.
     */
    private boolean fitWidth;

    /**
     * Constructor used for layout inflation. initialize runs after super, so getResources and
     * getContext are ready for the toast and the dimensions.
     */
    public ImageCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    /**
     * With showStoredOnly false, this recycles the bitmap held so far, rotates source and adds the border.
     * It records the bordered size in imageWidth and imageHeight and the unbordered size in
     * rawWidth and rawHeight. It returns the unbordered rotated copy and leaves the view alone.
     * With showStoredOnly true, it only shows the stored bordered bitmap and returns source
     * unchanged. Both paths refresh the fit scales, which need onSizeChanged to have run.
     */
    public Bitmap rotateImage(Bitmap source, int angle, boolean showStoredOnly) {
        // bitmap is what the caller gets back: source itself when showStoredOnly is true,
        // otherwise the rotated copy without a border.
        Bitmap bitmap = source;
        if (!showStoredOnly) {
            if (currentBitmap != null) {
                currentBitmap.recycle();
            }
            // currentBitmap holds source only long enough to build the rotated copy. It is then
            // replaced by the bordered version.
            currentBitmap = source;

            Matrix matrix = new Matrix();
            matrix.postRotate(angle);


            // Creating the copy with a rotation matrix swaps width and height for quarter turns.
            // Passing filter true smooths the resampled pixels.
            bitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
            // The border goes on after rotation, so it surrounds the turned image. A 1000x600
            // source turned 90 degrees with a 50 pixel border gives raw 600x1000 and bordered
            // 700x1100.
            currentBitmap = addBorder(bitmap, borderWidth);
            imageWidth = currentBitmap.getWidth();
            imageHeight = currentBitmap.getHeight();
            rawWidth = bitmap.getWidth();
            rawHeight = bitmap.getHeight();
        }

        // Only this path hands a bitmap to the view. The other path leaves the drawable as it was.
        if (showStoredOnly) {
            setImageBitmap(currentBitmap);
        }
        // Runs on both paths, so the fit scales follow imageWidth and imageHeight as they are now
        // recorded.
        setScales();

        return bitmap;
    }

    private Bitmap filterMask;

    /**
     * Builds and caches a mask the size of currentBitmap, with the unbordered image area white and
     * the border pixels left at zero. The cache lasts until setImageRotation or resetCropState
     * clears filterMask.
     */
    public Bitmap getFilterMask(){
        if(filterMask==null){
            Bitmap tempMask=Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), currentBitmap.getConfig());
            // Each offset is half of the bordered size minus the raw size, which is the border.
            // Bordered 700x1100 with raw 600x1000 gives offsets of 50 and 50.
            int xOffset=(int)((imageWidth-rawWidth)/2f);
            int yOffset=(int)((imageHeight-rawHeight)/2f);


            // imageWidth and rawWidth still describe the image as it was before setImageRotation
            // turned currentBitmap. So when not upright, the offsets swap here, and getBitmapWidth
            // and getBitmapHeight swap the fill size to match.
            if(!upright){
                yOffset=(int)((imageWidth-rawWidth)/2f);
                xOffset=(int)((imageHeight-rawHeight)/2f);
            }


            for(int i=xOffset; i<getBitmapWidth()+xOffset; i++){
                for(int j=yOffset;j<getBitmapHeight()+yOffset; j++){
                    tempMask.setPixel(i,j,Color.WHITE);
                }
            }

            filterMask=tempMask;
        }

        return filterMask;



    }

    /**
     * Turns source, adds the border, shows the result and stores it as currentBitmap. Unlike
     * rotateImage, it recycles nothing and leaves the recorded sizes and fit scales unchanged.
     */
    public void rotateAndSetBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);


        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        bitmap = addBorder(bitmap, borderWidth);

        setImageBitmap(bitmap);
        currentBitmap = bitmap;
    }

    public Bitmap getCurrentImage() {
        return currentBitmap;
    }

    /**
     * Computes the fit ratio on each axis and logs the fitted size. With a 1080x1600 view and a
     * bordered 700x1100 bitmap, widthScale is 1.543, heightScale is 1.455 and the fitted image is
     * 1018x1600.
     */
    private void setScales() {
        widthScale = viewWidth / imageWidth;
        heightScale = viewHeight / imageHeight;
        Log.d(TAG, "setScales: width scale: " + widthScale);
        Log.d(TAG, "setScales: height scale: " + heightScale);

        int imgBoundW = (int) (imageWidth * Math.min(widthScale, heightScale));
        int imgBoundH = (int) (imageHeight * Math.min(widthScale, heightScale));
        Log.d(TAG, "imgBoundW : " + imgBoundW);
        Log.d(TAG, "imgBoundH: " + imgBoundH);


    }

    /**
     * Turns the shown image by a quarter turn, 0 for left and 1 for right, and moves the crop
     * corners with it. Any other value turns nothing, but the method still flips upright and
     * changes zoomScale.
     */
    public void setImageRotation(int rotationType) {
        // Saved for rotateCropPoints, which runs later in this method.
        rotationDirection = rotationType;

        Matrix matrix = new Matrix();
        float scale = 0;

        baseScale = 0;

        switch (rotationType) {
            // rotate left
            case 0: {
                rotationAngle -= 90;
                matrix.postRotate(-90);
                break;
            }
            // rotate right
            case 1: {
                rotationAngle += 90;
                matrix.postRotate(90);
                break;
            }
        }

        // fitWidth still describes the layout from before this turn, because updateImageBounds
        // runs later in this method.
        if (!fitWidth) {
            rotated = true;
        }
        // getLastImage reads the drawable's bitmap, so each call turns what is on screen and the
        // turns add up.
        Bitmap rotatedBitmap = Bitmap.createBitmap(getLastImage(), 0, 0, getLastImage().getWidth(), getLastImage().getHeight(), matrix, true);
        setImageBitmap(rotatedBitmap);
        currentBitmap = rotatedBitmap;


        // First turn away from upright: zoomScale compares the fit of the swapped sides with the
        // current fit. A 1080x1600 view and a bordered 700x1100 bitmap give scaleX 0.982, scaleY
        // 2.286, scale 0.982, baseScale 1.455 and zoomScale 0.675.
        if (upright) {
            float scaleX = viewWidth / (imageHeight);
            float scaleY = viewHeight / (imageWidth);
            Log.d(TAG, "rotate: width scale: " + scaleX);
            Log.d(TAG, "rotate: height scale: " + scaleY);

            scale = Math.min(scaleX, scaleY);
            baseScale = Math.min(widthScale, heightScale);
            zoomScale = scale / baseScale;
            upright = false;


        } else {
            // Turning back to upright inverts the ratio. Scaling by 1/0.675, about 1.481, undoes
            // the shrink from the first turn.
            zoomScale = 1 / zoomScale;
            upright = true;
        }

        Log.d("ScaleX",""+scale);
        Log.d("ScaleY",""+baseScale);
        Log.d("Scaled",""+zoomScale);



        // Order matters here. The bounds for the turned drawable come first. Then the corners turn
        // about the view centre, scale about it by zoomScale, and are clamped into the new bounds,
        // which needs those bounds to exist.
        updateImageBounds();
        rotateCropPoints();
        scaleCropPoints();
        clampCropPoints();
        // Dropping the cached mask makes getFilterMask rebuild it for the turned orientation.
        filterMask=null;

    }

    /**
     * Casts the drawable to BitmapDrawable, so a bitmap must have been set on the view.
     */
    public Bitmap getLastImage(){
        return ((BitmapDrawable)getDrawable()).getBitmap();
    }



    /**
     * Width of the unbordered image as shown. It is rawHeight after an odd number of quarter
     * turns, because rawWidth and rawHeight keep the unturned size.
     */
    public int getBitmapWidth() {
        if(!upright){
            return rawHeight;
        }
        return rawWidth;
    }

    /**
     * Mirror of getBitmapWidth for the shown height.
     */
    public int getBitmapHeight() {
        if(!upright){
            return rawWidth;
        }
        return rawHeight;
    }




    /**
     * Turns the four corners and the saved cropPoints by a quarter turn about the view centre.
     * Because y grows downward, a right turn is clockwise on screen. With centre (540, 800), the
     * point (100, 200) turned right lands at (1140, 360).
     */
    private void rotateCropPoints() {
        float direction;
        switch (rotationDirection) {
            case 0: {
                direction = (float) -(Math.PI / 2);
                break;
            }
            case 1: {
                direction = (float) (Math.PI / 2);
                break;
            }
            default:
                direction = 0;
        }

        CropPoint rotatedTopLeft = new CropPoint();
        CropPoint rotatedTopRight = new CropPoint();
        CropPoint rotatedBottomLeft = new CropPoint();
        CropPoint rotatedBottomRight = new CropPoint();

        double angle = direction;
        {

            // This is the standard 2D rotation about the centre. getWidth() / 2 is integer
            // division, so an odd width rounds the centre down.
            rotatedTopLeft.posX = (float) (Math.cos(angle) * (cornerTopLeft.posX - getWidth() / 2) - Math.sin(angle) * (cornerTopLeft.posY - getHeight() / 2) + getWidth() / 2);
            rotatedTopLeft.posY = (float) (Math.sin(angle) * (cornerTopLeft.posX - getWidth() / 2) + Math.cos(angle) * (cornerTopLeft.posY - getHeight() / 2) + getHeight() / 2);
        }
        {

            rotatedTopRight.posX = (float) (Math.cos(angle) * (cornerTopRight.posX - getWidth() / 2) - Math.sin(angle) * (cornerTopRight.posY - getHeight() / 2) + getWidth() / 2);
            rotatedTopRight.posY = (float) (Math.sin(angle) * (cornerTopRight.posX - getWidth() / 2) + Math.cos(angle) * (cornerTopRight.posY - getHeight() / 2) + getHeight() / 2);
        }
        {

            rotatedBottomLeft.posX = (float) (Math.cos(angle) * (cornerBottomLeft.posX - getWidth() / 2) - Math.sin(angle) * (cornerBottomLeft.posY - getHeight() / 2) + getWidth() / 2);
            rotatedBottomLeft.posY = (float) (Math.sin(angle) * (cornerBottomLeft.posX - getWidth() / 2) + Math.cos(angle) * (cornerBottomLeft.posY - getHeight() / 2) + getHeight() / 2);

        }
        {

            rotatedBottomRight.posX = (float) (Math.cos(angle) * (cornerBottomRight.posX - getWidth() / 2) - Math.sin(angle) * (cornerBottomRight.posY - getHeight() / 2) + getWidth() / 2);
            rotatedBottomRight.posY = (float) (Math.sin(angle) * (cornerBottomRight.posX - getWidth() / 2) + Math.cos(angle) * (cornerBottomRight.posY - getHeight() / 2) + getHeight() / 2);

        }

        // The corner fields receive new objects under their old names. After a turn, each name
        // still tracks the same image corner, not the same screen corner.
        cornerTopLeft = rotatedTopLeft;
        cornerTopRight = rotatedTopRight;
        cornerBottomLeft = rotatedBottomLeft;
        cornerBottomRight = rotatedBottomRight;

        // cropPoints turns as well, so setCropPreset(0) still restores the saved outline in the
        // new orientation. updateImageBounds fills cropPoints on first layout.
        for (int i = 0; i < cropPoints.length; i++) {
            CropPoint rotatedPoint = new CropPoint();

            rotatedPoint.posX = (float) (Math.cos(angle) * (cropPoints[i].posX - getWidth() / 2) - Math.sin(angle) * (cropPoints[i].posY - getHeight() / 2) + getWidth() / 2);
            rotatedPoint.posY = (float) (Math.sin(angle) * (cropPoints[i].posX - getWidth() / 2) + Math.cos(angle) * (cropPoints[i].posY - getHeight() / 2) + getHeight() / 2);

            cropPoints[i] = rotatedPoint;
        }
    }

    /**
     * Scales the corners and cropPoints about the view centre by zoomScale. Multiplying by
     * zoomScale scales about the origin, and subtracting the centre's own shift puts the centre
     * back. With zoomScale 0.675 and centre (540, 800), the point (1140, 360) becomes (945, 503).
     */
    private void scaleCropPoints() {

        CropPoint center = new CropPoint();
        center.posX = getWidth() / 2;
        center.posY = getHeight() / 2;

        Log.d("Rotation",""+(rotationAngle));


        cornerTopLeft.posX = (cornerTopLeft.posX * zoomScale);
        cornerTopLeft.posY = (cornerTopLeft.posY * zoomScale);

        cornerBottomLeft.posX = (cornerBottomLeft.posX * zoomScale);
        cornerBottomLeft.posY = (cornerBottomLeft.posY * zoomScale);

        cornerTopRight.posX = (cornerTopRight.posX * zoomScale);
        cornerTopRight.posY = (cornerTopRight.posY * zoomScale);

        cornerBottomRight.posX = (cornerBottomRight.posX * zoomScale);
        cornerBottomRight.posY = (cornerBottomRight.posY * zoomScale);



        //Displacement calculations
        CropPoint scaledCenter = new CropPoint();
        scaledCenter.posX = center.posX * zoomScale;
        scaledCenter.posY = center.posY * zoomScale;
        // xDisplacement and yDisplacement are how far the centre itself moves under the plain
        // multiply: 540 × 0.675 − 540 = −175.5 on x.
        float xDisplacement = (scaledCenter.posX - center.posX);
        float yDisplacement = (scaledCenter.posY - center.posY);


        cornerTopLeft.posX -= xDisplacement;
        cornerTopLeft.posY -= yDisplacement;

        cornerBottomLeft.posX -= xDisplacement;
        cornerBottomLeft.posY -= yDisplacement;

        cornerTopRight.posX -= xDisplacement;
        cornerTopRight.posY -= yDisplacement;

        cornerBottomRight.posX -= xDisplacement;
        cornerBottomRight.posY -= yDisplacement;


        for (int i = 0; i < cropPoints.length; i++) {
            cropPoints[i].posX = (cropPoints[i].posX * zoomScale);
            cropPoints[i].posY = (cropPoints[i].posY * zoomScale);

            cropPoints[i].posX -= xDisplacement;
            cropPoints[i].posY -= yDisplacement;
        }

        //mid point top
        midTop.posX = (cornerTopLeft.posX + cornerTopRight.posX) / 2f;
        midTop.posY = (cornerTopLeft.posY + cornerTopRight.posY) / 2f;

        //mid point right
        midRight.posX = (cornerTopRight.posX + cornerBottomRight.posX) / 2f;
        midRight.posY = (cornerTopRight.posY + cornerBottomRight.posY) / 2f;

        //mid point bottom
        midBottom.posX = (cornerBottomLeft.posX + cornerBottomRight.posX) / 2f;
        midBottom.posY = (cornerBottomLeft.posY + cornerBottomRight.posY) / 2f;

        //mid point left
        midLeft.posX = (cornerBottomLeft.posX + cornerTopLeft.posX) / 2f;
        midLeft.posY = (cornerBottomLeft.posY + cornerTopLeft.posY) / 2f;
    }

    /**
     * Pins each corner coordinate into imageBounds, with the right and bottom edges included. It
     * needs imageBounds to be set, and it leaves cropPoints unclamped.
     */
    private void clampCropPoints() {
        cornerTopLeft.posX = Math.max(imageBounds.left, cornerTopLeft.posX);
        cornerTopLeft.posX = Math.min(imageBounds.right, cornerTopLeft.posX);

        cornerTopLeft.posY = Math.max(imageBounds.top, cornerTopLeft.posY);
        cornerTopLeft.posY = Math.min(imageBounds.bottom, cornerTopLeft.posY);


        cornerTopRight.posX = Math.max(imageBounds.left, cornerTopRight.posX);
        cornerTopRight.posX = Math.min(imageBounds.right, cornerTopRight.posX);

        cornerTopRight.posY = Math.max(imageBounds.top, cornerTopRight.posY);
        cornerTopRight.posY = Math.min(imageBounds.bottom, cornerTopRight.posY);


        cornerBottomLeft.posX = Math.max(imageBounds.left, cornerBottomLeft.posX);
        cornerBottomLeft.posX = Math.min(imageBounds.right, cornerBottomLeft.posX);

        cornerBottomLeft.posY = Math.max(imageBounds.top, cornerBottomLeft.posY);
        cornerBottomLeft.posY = Math.min(imageBounds.bottom, cornerBottomLeft.posY);


        cornerBottomRight.posX = Math.max(imageBounds.left, cornerBottomRight.posX);
        cornerBottomRight.posX = Math.min(imageBounds.right, cornerBottomRight.posX);

        cornerBottomRight.posY = Math.max(imageBounds.top, cornerBottomRight.posY);
        cornerBottomRight.posY = Math.min(imageBounds.bottom, cornerBottomRight.posY);
    }


    private boolean cropValid;


    /**
     * Runs the crop checks on the current corners. Until imageBounds exists it does nothing, so a
     * release before layout keeps the earlier result.
     */
    private void checkCropValidity(){
        if(imageBounds==null){
            return;
        }


        // cropValid is true when the crop passes. It is set here, and each failing check below
        // turns the outline and guide lines red, shows the toast, sets it to false and returns.
        // Callers read it through isCropValid.
        cropValid=true;

        // topBottomDenom is the determinant for the top and bottom side lines. leftRightDenom does
        // the same for the left and right side lines. Each is zero when its pair of sides is parallel.
        double topBottomDenom = (cornerTopLeft.posX - cornerTopRight.posX) * (cornerBottomLeft.posY - cornerBottomRight.posY) -
                (cornerTopLeft.posY - cornerTopRight.posY) * (cornerBottomLeft.posX - cornerBottomRight.posX);
        double leftRightDenom=(cornerTopLeft.posX - cornerBottomLeft.posX) * (cornerTopRight.posY - cornerBottomRight.posY) -
                (cornerTopLeft.posY - cornerBottomLeft.posY) * (cornerTopRight.posX - cornerBottomRight.posX);

        // Meeting point of the line through the top corners and the line through the bottom
        // corners, from the determinant form of a two-line intersection. The check fails when that
        // point lies inside imageBounds, as it does when the outline crosses itself or those two
        // sides converge within the image.
        double topBottomMeetX = ((cornerBottomLeft.posX - cornerBottomRight.posX) * (cornerTopLeft.posX * cornerTopRight.posY - cornerTopLeft.posY * cornerTopRight.posX)
                - (cornerTopLeft.posX - cornerTopRight.posX) * (cornerBottomLeft.posX * cornerBottomRight.posY - cornerBottomLeft.posY * cornerBottomRight.posX))/topBottomDenom;

        double topBottomMeetY = ((cornerBottomLeft.posY - cornerBottomRight.posY) * (cornerTopLeft.posX * cornerTopRight.posY - cornerTopLeft.posY * cornerTopRight.posX)
                - (cornerTopLeft.posY - cornerTopRight.posY) * (cornerBottomLeft.posX * cornerBottomRight.posY - cornerBottomLeft.posY * cornerBottomRight.posX))/topBottomDenom;




        // The casts truncate toward zero before Rect.contains, which counts the right and bottom
        // edges as outside.
        if(imageBounds.contains((int) topBottomMeetX,(int)topBottomMeetY)){
            strokePaint.setARGB(255, 255, 0, 0);
            linePaint.setARGB(255, 255, 0, 0);
            toast.show();
            cropValid=false;
            return;
        }else{
            // Passing a check sets the colours back to the normal blue.
            strokePaint.setARGB(255, 0, 174, 239);
            linePaint.setARGB(255, 0, 174, 239);

        }

        // This is the same meeting-point test for the line through the left corners and the line
        // through the right corners, using leftRightDenom.
        double leftRightMeetX=((cornerTopRight.posX - cornerBottomRight.posX) * (cornerTopLeft.posX * cornerBottomLeft.posY - cornerTopLeft.posY * cornerBottomLeft.posX)
                - (cornerTopLeft.posX - cornerBottomLeft.posX) * (cornerTopRight.posX * cornerBottomRight.posY - cornerTopRight.posY * cornerBottomRight.posX))/leftRightDenom;

        double leftRightMeetY=((cornerTopRight.posY - cornerBottomRight.posY) * (cornerTopLeft.posX * cornerBottomLeft.posY - cornerTopLeft.posY * cornerBottomLeft.posX)
                - (cornerTopLeft.posY - cornerBottomLeft.posY) * (cornerTopRight.posX * cornerBottomRight.posY - cornerTopRight.posY * cornerBottomRight.posX))/leftRightDenom;

        if(imageBounds.contains((int) leftRightMeetX,(int) leftRightMeetY)){
            strokePaint.setARGB(255, 255, 0, 0);
            linePaint.setARGB(255, 255, 0, 0);
            toast.show();
            cropValid=false;
            return;
        }else{
            strokePaint.setARGB(255, 0, 174, 239);
            linePaint.setARGB(255, 0, 174, 239);
        }

        //check angles
        if (angleAt(cornerTopLeft, cornerTopRight, cornerBottomLeft) > 135 || angleAt(cornerBottomRight, cornerTopRight, cornerBottomLeft) > 135 || angleAt(cornerTopRight, cornerBottomRight, cornerTopLeft) > 135 || angleAt(cornerBottomLeft, cornerTopLeft, cornerBottomRight) > 135) {
            // Reached when the angle at some corner, measured by angleAt from that corner to its
            // two neighbours, is above 135 degrees.
            strokePaint.setARGB(255, 255, 0, 0);
            linePaint.setARGB(255, 255, 0, 0);

            toast.show();
            cropValid=false;
            return;
        }

        //top and bottom
        if(cropValid) {
            // cropValid is still true here, because each failing check above returns. Each side's
            // length is taken as the larger of its horizontal and vertical extents, not the
            // straight-line length.
            float topLeftTopRightHorizontalDist = Math.abs(cornerTopLeft.posX - cornerTopRight.posX);
            float topLeftTopRightVerticalDist = Math.abs(cornerTopLeft.posY - cornerTopRight.posY);

            float bottomLeftBottomRightHorizontalDist = Math.abs(cornerBottomLeft.posX - cornerBottomRight.posX);
            float bottomLeftBottomRightVerticalDist = Math.abs(cornerBottomLeft.posY - cornerBottomRight.posY);

            //left and right
            float topLeftBottomLeftVerticalDist = Math.abs(cornerTopLeft.posY - cornerBottomLeft.posY);
            float topLeftBottomLeftHorizontalDist = Math.abs(cornerTopLeft.posX - cornerBottomLeft.posX);

            float topRightBottomRightVerticalDist = Math.abs(cornerTopRight.posY - cornerBottomRight.posY);
            float topRightBottomRightHorizontalDist = Math.abs(cornerTopRight.posX - cornerBottomRight.posX);

            float topSideLength = Math.max(topLeftTopRightHorizontalDist, topLeftTopRightVerticalDist);
            float bottomSideLength = Math.max(bottomLeftBottomRightHorizontalDist, bottomLeftBottomRightVerticalDist);

            float leftSideLength = Math.max(topLeftBottomLeftVerticalDist, topLeftBottomLeftHorizontalDist);
            float rightSideLength = Math.max(topRightBottomRightVerticalDist, topRightBottomRightHorizontalDist);

            // Fails when one side is more than four times the length of the opposite side. Top 400
            // with bottom 90 fails because 360 < 400, while bottom 100 passes.
            if (Math.min(topSideLength, bottomSideLength) * 4 < Math.max(topSideLength, bottomSideLength)) {

                strokePaint.setARGB(255, 255, 0, 0);
                linePaint.setARGB(255, 255, 0, 0);

                toast.show();
                cropValid=false;
                return;
            } else if (Math.min(leftSideLength, rightSideLength) * 4 < Math.max(leftSideLength, rightSideLength)) {
                // The same ratio test applied to the left and right sides.
                strokePaint.setARGB(255, 255, 0, 0);
                linePaint.setARGB(255, 255, 0, 0);

                toast.show();
                cropValid=false;
                return;
            }

        }

    }

    /**
     * This returns the angle at the vertex between the rays to first and last, folded into
     * 0..180. atan2 gets (dx, dy) rather than (dy, dx), which mirrors both angles alike and keeps
     * the size of their difference. Rays (1, 0) and (0, 1) give 90.
     */
    private double angleAt(CropPoint vertex, CropPoint first, CropPoint last) {
        double angle = Math.abs(Math.toDegrees(Math.atan2(first.posX - vertex.posX, first.posY - vertex.posY) - Math.atan2(last.posX - vertex.posX, last.posY - vertex.posY)));
        // A raw difference of 270 folds to 90.
        return (angle > 180) ? 360 - angle : angle;
    }

    /**
     * Mutable pair of view or bitmap coordinates. Some code replaces the corner fields with new
     * instances and other code changes them in place, so a CropPoint reference held elsewhere can
     * stop matching the corner it came from.
     */
    public static class CropPoint {

        public float posX;
        public float posY;

        public CropPoint() {
        }

        public CropPoint(float x, float y) {
            this.posX = x;
            this.posY = y;
        }


    }

    /**
     * touchStart is the last touch position. Each move event measures from it and then overwrites
     * it, so drags apply in small increments.
     */
    CropPoint touchStart;
    CropPoint anchorPoint;
    /**
     * movingPoint copies the dragged corner and is the point the preview circle centres on.
     */
    CropPoint movingPoint;
    /**
     * Corners in view pixels while editing, each named after the image corner it tracks.
     */
    CropPoint cornerTopLeft;
    CropPoint cornerBottomLeft;

    CropPoint cornerTopRight;
    CropPoint cornerBottomRight;

    /**
     * Midpoints are derived from the corners and rebuilt after every change. They act as drag
     * handles for whole edges.
     */
    CropPoint midTop;
    CropPoint midBottom;

    CropPoint midRight;
    CropPoint midLeft;

    /**
     * Saved outline in view pixels, ordered top-left, top-right, bottom-right, bottom-left.
     * setCropPreset(0) restores it, and rotateCropPoints and scaleCropPoints move it with each
     * turn.
     */
    CropPoint[] cropPoints;

    /**
     * Translucent black that shades the image outside the outline.
     */
    private Paint shadePaint;

    @Override
    public void draw(Canvas canvas) {

        // super.draw paints the bitmap first, so the overlay lands on top.
        super.draw(canvas);

        // Bounds are computed on the first draw after construction or resetCropState, once the
        // drawable is laid out. The first-layout placement of the corners also happens inside this
        // call.
        if (imageBounds == null) {
            updateImageBounds();
        }

        // While PageEnhancerActivity.processing is set, the shading, handles and outline are
        // skipped. The preview is drawn outside this check.
        if (!PageEnhancerActivity.processing) {
            drawCropOverlay(canvas);


            // Each handle draws the zero-alpha fill and then the stroke, so only the ring shows.
            // strokePaint is red while the crop is marked invalid.
            canvas.drawCircle(cornerTopLeft.posX, cornerTopLeft.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(cornerTopLeft.posX, cornerTopLeft.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(cornerBottomLeft.posX, cornerBottomLeft.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(cornerBottomLeft.posX, cornerBottomLeft.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(cornerTopRight.posX, cornerTopRight.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(cornerTopRight.posX, cornerTopRight.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(cornerBottomRight.posX, cornerBottomRight.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(cornerBottomRight.posX, cornerBottomRight.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(midTop.posX, midTop.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(midTop.posX, midTop.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(midBottom.posX, midBottom.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(midBottom.posX, midBottom.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(midLeft.posX, midLeft.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(midLeft.posX, midLeft.posY, guideCircleRadius, strokePaint);


            canvas.drawCircle(midRight.posX, midRight.posY, guideCircleRadius, fillPaint);
            canvas.drawCircle(midRight.posX, midRight.posY, guideCircleRadius, strokePaint);



            //main outline

            outlinePath.reset();
            // The outline runs top-left, top-right, bottom-right, bottom-left, following the
            // corner names rather than screen positions.
            outlinePath.moveTo(cornerTopLeft.posX, cornerTopLeft.posY);
            outlinePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
            outlinePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
            outlinePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
            outlinePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);

            canvas.drawPath(outlinePath, strokePaint);
            canvas.drawPath(outlinePath, fillPaint);
        }

        //zoom view

        if (showPreview) {
            // The preview centre sits previewRadius + 10 in from the view's top-left corner. When
            // the dragged point falls inside that circle, the preview moves to the same distance
            // in from the bottom-right corner.
            int radiusOffset = previewRadius + 10;
            float xPos = radiusOffset;
            float yPos = radiusOffset;


            float x = movingPoint.posX;
            float y = movingPoint.posY;

            // move the preview to the opposite corner when the touched point is under it
            if (isWithinRadius(x, y, radiusOffset, radiusOffset, radiusOffset)) {
                xPos = getWidth() - radiusOffset;
                yPos = getHeight() - radiusOffset;
            }

            Matrix matrix = new Matrix();
            // viewToImagePoint maps the dragged point through the inverse image matrix into the
            // drawable's bitmap pixels.
            CropPoint imagePoint = viewToImagePoint(movingPoint);
            float cx = imagePoint.posX;
            float cy = imagePoint.posY;

            matrix.reset();
            // The shader matrix moves that bitmap pixel to the preview centre without scaling. The
            // circle therefore shows the bitmap at its own pixel size around the point.
            matrix.preTranslate(-cx, -cy);
            matrix.postTranslate(xPos, yPos);


            // The shader reads the bitmap currently shown, which after setImageRotation is the
            // turned one. CLAMP repeats edge pixels beyond the bitmap.
            BitmapShader shader = new BitmapShader(((BitmapDrawable) getDrawable()).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            previewPaint.setShader(shader);

            canvas.drawCircle(xPos, yPos, previewRadius, previewPaint);
            canvas.drawCircle(xPos, yPos, previewRadius, strokePaint);
            // Crosshair that marks the exact dragged point.
            canvas.drawLine(xPos - guideLineLength, yPos, xPos + guideLineLength, yPos, linePaint);
            canvas.drawLine(xPos, yPos - guideLineLength, xPos, yPos + guideLineLength, linePaint);
        }

    }

    /**
     * Returns drawable coordinates truncated to whole pixels.
     */
    private CropPoint viewToImagePoint(CropPoint point) {
        float[] arr = {point.posX, point.posY};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(arr);

        if (arr.length > 1)
            return new CropPoint((int) arr[0], (int) arr[1]);

        return null;
    }

    /**
     * Returns a new bitmap that is larger by twice borderWidth on each axis, with original drawn
     * at (borderWidth, borderWidth). A 600x1000 bitmap with a border of 50 gives 700x1100.
     */
    private Bitmap addBorder(Bitmap original, int borderWidth) {

        int width = original.getWidth() + borderWidth * 2;
        int height = original.getHeight() + borderWidth * 2;

        // getConfig keeps the source pixel format for the bordered copy.
        Bitmap bmOverlay = Bitmap.createBitmap(width,
                height,
                original.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        // The whole canvas is painted with backgroundPaint's colour first. The original then
        // covers everything except a frame borderWidth wide.
        canvas.drawColor(backgroundPaint.getColor());
        canvas.drawBitmap(original, borderWidth, borderWidth, null);
        return bmOverlay;
    }


    /**
     * Fits the drawable's aspect ratio into the view to find where the image shows, then insets
     * that rectangle by the border scaled to view pixels. On first layout it also moves the
     * pending corners into view coordinates and saves them. Midpoints are rebuilt at the end, even
     * with no bitmap.
     */
    private void updateImageBounds() {
        if (currentBitmap!=null && getDrawable() != null) {
            // From here on, only the drawable's width-to-height ratio is used. With a zero height,
            // the bounds stay as these raw drawable bounds and the first-layout steps wait.
            imageBounds = getDrawable().getBounds();
            int drawableHeight = imageBounds.height();
            int drawableWidth = imageBounds.width();
            fitWidth=true;
            if (drawableHeight != 0) {
                // All of this is integer math. A 1080x1600 view and a 700x1100 drawable give
                // fittedHeight 1697, which is over 1600, so fittedWidth is 1018, boxOffset 31,
                // border 72 and the bounds are (103, 72, 977, 1528).
                int fittedHeight = getWidth() * drawableHeight / drawableWidth;
                if (fittedHeight > getHeight()) {
                    int fittedWidth = getHeight() * drawableWidth / drawableHeight;
                    int boxOffset = (getWidth() - fittedWidth) / 2;
                    // The border scales by view height over drawable height, the same ratio the
                    // image is drawn at.
                    int border = borderWidth * (getHeight()) / (drawableHeight);
                    imageBounds = new Rect(boxOffset + border, border, fittedWidth - border + boxOffset, getHeight() - border);
                    // fitWidth becomes false only for a height fit while upright. A height fit
                    // while turned leaves it true.
                    if(upright) {
                        fitWidth = false;
                    }
                } else {
                    // Width fit: the image spans the full width and is centred vertically.
                    int border = borderWidth * (getWidth()) / (drawableWidth);
                    int boxOffset = (getHeight() - fittedHeight) / 2;
                    imageBounds = new Rect(border, boxOffset + border, getWidth() - border, fittedHeight + boxOffset - border);
                }



                if(firstLayout) {

                    // Cleared before the work below, so the placement runs only once per
                    // construction or reset.
                    firstLayout=false;


                    //on first layout, move the crop points into the image bounds
                    cornerTopLeft.posX += imageBounds.left;
                    cornerTopRight.posX += imageBounds.left;
                    cornerBottomRight.posX += imageBounds.left;
                    cornerBottomLeft.posX += imageBounds.left;



                    cornerTopLeft.posY += imageBounds.top;
                    cornerTopRight.posY += imageBounds.top;
                    cornerBottomRight.posY += imageBounds.top;
                    cornerBottomLeft.posY += imageBounds.top;



                    // Clamping pulls any corner that landed outside the image onto its edge before
                    // the outline is saved.
                    clampCropPoints();
                    // This snapshot is what setCropPreset(0) restores.
                    cropPoints = new CropPoint[4];
                    cropPoints[0] = new CropPoint(cornerTopLeft.posX, cornerTopLeft.posY);
                    cropPoints[1] = new CropPoint(cornerTopRight.posX, cornerTopRight.posY);
                    cropPoints[2] = new CropPoint(cornerBottomRight.posX, cornerBottomRight.posY);
                    cropPoints[3] = new CropPoint(cornerBottomLeft.posX, cornerBottomLeft.posY);



                    checkCropValidity();

                    // A first outline that fails the checks is dropped, and the warning is taken
                    // down straight away. Unless pendingReset is set, the corners move to the full
                    // bounds. The saved snapshot is replaced by the full bounds in either case.
                    if(!cropValid){
                        clearCropWarning();
                        strokePaint.setARGB(255, 0, 174, 239);
                        linePaint.setARGB(255, 0, 174, 239);


                        if(!pendingReset){
                            setCropPreset(1);
                        }

                    //fullscreen
                    cropPoints[0] = new CropPoint(imageBounds.left, imageBounds.top);
                    cropPoints[1] = new CropPoint(imageBounds.left + imageBounds.width(), imageBounds.top);
                    cropPoints[2] = new CropPoint(imageBounds.left + imageBounds.width(), imageBounds.top + imageBounds.height());
                    cropPoints[3] = new CropPoint(imageBounds.left, imageBounds.top + imageBounds.height());
                        cropValid=true;


                    }
                }

            }

            Log.d(TAG, "imageBoundary: width: " + imageBounds.width());
            Log.d(TAG, "imageBoundary: height: " + imageBounds.height());
        }


        //mid point top
        midTop.posX = (cornerTopLeft.posX + cornerTopRight.posX) / 2f;
        midTop.posY = (cornerTopLeft.posY + cornerTopRight.posY) / 2f;

        //mid point right
        midRight.posX = (cornerTopRight.posX + cornerBottomRight.posX) / 2f;
        midRight.posY = (cornerTopRight.posY + cornerBottomRight.posY) / 2f;

        //mid point bottom
        midBottom.posX = (cornerBottomLeft.posX + cornerBottomRight.posX) / 2f;
        midBottom.posY = (cornerBottomLeft.posY + cornerBottomRight.posY) / 2f;

        //mid point left
        midLeft.posX = (cornerBottomLeft.posX + cornerTopLeft.posX) / 2f;
        midLeft.posY = (cornerBottomLeft.posY + cornerTopLeft.posY) / 2f;
    }

    /**
     * Records the new size for setScales and setImageRotation before passing it on to ImageView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "Width on OnsizeChanged " + w);
        Log.d(TAG, "Height on OnsizeChanged " + h);

        viewWidth = w;
        viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Sets the four corners from crop, read in order top-left, top-right, bottom-right,
     * bottom-left. Only the first four entries are read. A null array, or one whose first two x
     * values are both 0, becomes the full bordered bitmap from (0, 0) to (imageWidth,
     * imageHeight).
     */
    public void setCropRectangle(CropPoint[] crop) {

        // && binds tighter than ||, so the default applies when crop is null, or when both of its
        // first two x values are 0.
        if(crop==null || crop[0].posX==0 && crop[1].posX==0){
            crop=new CropPoint[4];
            crop[0] = new CropPoint(0, 0);
            crop[1] = new CropPoint(imageWidth, 0);
            crop[2] = new CropPoint(imageWidth, imageHeight);
            crop[3] = new CropPoint(0, imageHeight);
        }

        Log.d(TAG, "setCropRectangle");




        // Before first layout these values are bitmap pixels and are scaled below. After first
        // layout they are taken as view pixels, which is what setCropPreset passes.
        cornerTopLeft.posX = crop[0].posX;
        cornerTopLeft.posY = crop[0].posY;

        cornerTopRight.posX = (crop[1].posX);
        cornerTopRight.posY = (crop[1].posY);

        cornerBottomRight.posX = (crop[2].posX);
        cornerBottomRight.posY = (crop[2].posY);

        cornerBottomLeft.posX = (crop[3].posX);
        cornerBottomLeft.posY = (crop[3].posY);


        // Only a call made before the first layout after construction or resetCropState treats
        // crop as bitmap pixels.
        if(firstLayout) {
            // The fit scale comes from setScales, and updateImageBounds adds the bounds offset
            // later. A fit of 0.5 turns (400, 200) into (200, 100).
            float fitScale=Math.min(widthScale,heightScale);

            cornerTopLeft.posX *= fitScale;
            cornerTopLeft.posY *= fitScale;

            cornerTopRight.posX *= fitScale;
            cornerTopRight.posY *= fitScale;

            cornerBottomRight.posX *= fitScale;
            cornerBottomRight.posY *= fitScale;

            cornerBottomLeft.posX *= fitScale;
            cornerBottomLeft.posY *= fitScale;

            // Clearing pendingReset here means that if the first check in updateImageBounds later
            // fails, the full-bounds preset is applied.
            pendingReset=false;
        }

        // pendingReset can only still be set here after first layout has run since the reset. The
        // current size is then pushed through onSizeChanged again, which writes viewWidth and
        // viewHeight again.
        if(pendingReset){
            onSizeChanged(getWidth(), getHeight(),getWidth(), getHeight());
        }

        midTop.posX = (cornerTopLeft.posX + cornerTopRight.posX) / 2f;
        midTop.posY = (cornerTopLeft.posY + cornerTopRight.posY) / 2f;

        //mid point right
        midRight.posX = (cornerTopRight.posX + cornerBottomRight.posX) / 2f;
        midRight.posY = (cornerTopRight.posY + cornerBottomRight.posY) / 2f;

        //mid point bottom
        midBottom.posX = (cornerBottomLeft.posX + cornerBottomRight.posX) / 2f;
        midBottom.posY = (cornerBottomLeft.posY + cornerBottomRight.posY) / 2f;

        //mid point left
        midLeft.posX = (cornerBottomLeft.posX + cornerTopLeft.posX) / 2f;
        midLeft.posY = (cornerBottomLeft.posY + cornerTopLeft.posY) / 2f;

    }


    /**
     * Returns the corners as eight values, x then y for top-left, top-right, bottom-right and
     * bottom-left, in bitmap pixels measured from the unbordered image's top-left. The corner
     * fields are converted in place, so afterwards they hold these values instead of view
     * positions.
     */
    public double[] getCropRectangle() {
        double[] crop = new double[8];

        // The scale is the inverse of the fit: bordered width over view width when the image spans
        // the width, otherwise bordered height over view height.
        float scale = imageWidth / getWidth();

        // Either rotated or a height fit selects the height ratio.
        if (rotated) {
            scale = (imageHeight / getHeight());
        }

        if (!fitWidth) {
            scale = (imageHeight / getHeight());
        }

        // Subtracting the bounds origin, which includes the scaled border, moves the origin to the
        // inner image's corner.
        cornerTopLeft.posX-=imageBounds.left;
        cornerTopRight.posX-=imageBounds.left;
        cornerBottomRight.posX-=imageBounds.left;
        cornerBottomLeft.posX-=imageBounds.left;

        cornerTopLeft.posY-=imageBounds.top;
        cornerTopRight.posY-=imageBounds.top;
        cornerBottomRight.posY-=imageBounds.top;
        cornerBottomLeft.posY-=imageBounds.top;

        // After an odd number of turns the fit changed by zoomScale, so the inverse is divided by
        // it. 1100/1600 = 0.6875 upright becomes 0.6875 / 0.675 = 1.019 when turned.
        if(!upright){
            scale=scale/zoomScale;
        }

        // Upright, with bounds starting at (103, 72) and scale 0.6875, a corner at view (378, 347)
        // becomes (275, 275) and then about (189, 189).
        cornerTopLeft.posX *= scale;
        cornerTopLeft.posY *= scale;

        cornerTopRight.posX *= scale;
        cornerTopRight.posY *= scale;

        cornerBottomRight.posX *= scale;
        cornerBottomRight.posY *= scale;

        cornerBottomLeft.posX *= scale;
        cornerBottomLeft.posY *= scale;



        crop[0] = cornerTopLeft.posX;
        crop[1] = cornerTopLeft.posY;

        crop[2] = cornerTopRight.posX;
        crop[3] = cornerTopRight.posY;

        crop[4] = cornerBottomRight.posX;
        crop[5] = cornerBottomRight.posY;

        crop[6] = cornerBottomLeft.posX;
        crop[7] = cornerBottomLeft.posY;

        return crop;
    }


    /**
     * Creates the point objects and paints, and reads the sizes from resources. It runs from the
     * constructor, before any layout or bitmap exists.
     */
    private void initialize() {
        showPreview = false;
        cropValid=true;
        outlinePath = new Path();
        touchStart = new CropPoint();
        anchorPoint = new CropPoint();
        movingPoint = new CropPoint();
        cornerTopLeft = new CropPoint();
        cornerTopRight = new CropPoint();
        cornerBottomLeft = new CropPoint();
        cornerBottomRight = new CropPoint();

        midTop = new CropPoint();
        midBottom = new CropPoint();
        midRight = new CropPoint();
        midLeft = new CropPoint();

        strokePaint = new Paint();
        // Blue (0, 174, 239) is the normal outline colour. The checks switch it to red, and
        // clearCropWarning restores it.
        strokePaint.setARGB(255, 0, 174, 239);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);


        linePaint = new Paint();
        linePaint.setARGB(255, 0, 174, 239);
        linePaint.setStrokeWidth(1);
        linePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        // Alpha 0 makes the handle and outline fill invisible.
        fillPaint.setARGB(0, 109, 207, 246);
        fillPaint.setAntiAlias(true);

        shadePaint = new Paint();
        shadePaint.setARGB(150, 0, 0, 0);
        shadePaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.BLACK);

        auxPaint = new Paint();
        auxPaint.setAntiAlias(true);

        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);

        // A single toast is built here and reused. Each failed check shows it, and
        // clearCropWarning cancels it.
        toast=Toast.makeText(getContext(),getResources().getString(R.string.CropFail),Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);

        // getDimension returns pixels as a float, which is truncated here.
        guideCircleRadius = (int) getResources().getDimension(R.dimen.guide_circle_width);
        previewRadius = (int) getResources().getDimension(R.dimen.preview_circle_width);
        guideLineLength = (int) getResources().getDimension(R.dimen.guide_line);

        // The border is in bitmap pixels and is tied to the handle radius. updateImageBounds
        // converts it to view pixels when insetting imageBounds.
        borderWidth = guideCircleRadius+20;
    }

    /**
     * A strict test on squared distances, so a point exactly on the circle counts as outside.
     */
    private boolean isWithinRadius(float pointX, float pointY, float centerX, float centerY, float radius) {


        return (Math.pow((pointX - centerX), 2) + Math.pow((pointY - centerY), 2) < Math.pow(radius, 2));
    }


    /**
     * Handles one pointer. Down picks a handle, move drags it by the offset since the last event,
     * and up runs the checks. It returns true on every path to keep receiving the gesture. While
     * PageEnhancerActivity.processing is set, touches are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (PageEnhancerActivity.processing) {
            return true;
        }
        float x = 0, y = 0, touchOffsetX = 0, touchOffsetY = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStart.posX = event.getX();
                touchStart.posY = event.getY();

                // The hit radius is twice the handle radius plus 10, so a 20 pixel handle responds
                // within 50 pixels. Corners are tried before midpoints, so a corner wins where
                // both are in reach.
                if (isWithinRadius(event.getX(), event.getY(), cornerTopLeft.posX, cornerTopLeft.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 0;
                } else if (isWithinRadius(event.getX(), event.getY(), cornerTopRight.posX, cornerTopRight.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 2;
                } else if (isWithinRadius(event.getX(), event.getY(), cornerBottomRight.posX, cornerBottomRight.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 4;
                } else if (isWithinRadius(event.getX(), event.getY(), cornerBottomLeft.posX, cornerBottomLeft.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 6;
                } else if (isWithinRadius(event.getX(), event.getY(), midTop.posX, midTop.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 1;
                } else if (isWithinRadius(event.getX(), event.getY(), midBottom.posX, midBottom.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 5;
                } else if (isWithinRadius(event.getX(), event.getY(), midRight.posX, midRight.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 3;
                } else if (isWithinRadius(event.getX(), event.getY(), midLeft.posX, midLeft.posY, (guideCircleRadius * 2) + 10)) {
                    activeHandle = 7;
                } else {
                    // A touch away from every handle drags nothing until the next down event.
                    activeHandle = -1;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                //Determine crop validity
                checkCropValidity();
                // Validity is checked only on release, so the colours from the previous check stay
                // while dragging.
                activeHandle = -1;
                showPreview = false;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Offset from the previous event, since touchStart moves with every event.
                touchOffsetX = event.getX() - touchStart.posX;
                touchOffsetY = event.getY() - touchStart.posY;

                // Corner cases also set showPreview and movingPoint. Edge cases leave both alone.
                switch (activeHandle) {
                    case 0: {
                        showPreview = true;
                        // Corner drag: the move is applied only if the whole new point is in
                        // bounds, otherwise the corner stays put. touchStart still advances, so
                        // motion made while blocked is not replayed.
                        x = cornerTopLeft.posX + touchOffsetX;
                        y = cornerTopLeft.posY + touchOffsetY;

                        if (isPointInsideBounds((int) x, (int) y)) {
                            cornerTopLeft.posX += touchOffsetX;
                            cornerTopLeft.posY += touchOffsetY;
                        }

                        movingPoint.posX = cornerTopLeft.posX;
                        movingPoint.posY = cornerTopLeft.posY;

                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();
                        break;
                    }
                    case 1: {
                        // Edge drag: both corners of the top edge slide along the left and right
                        // sides by the part of the drag that crosses the edge.
                        float translateY = event.getY() - touchStart.posY;
                        float translateX = event.getX() - touchStart.posX;

                        double[] translation = {translateX, translateY};


                        // Where the top midpoint would be after this move. Only which side of the
                        // edge it lands on is used.
                        CropPoint tempMidPointTop = new CropPoint(midTop.posX + translateX, midTop.posY + translateY);

                        double dragLength = vectorLength(translation);



                        double[] vectorTopMid = getCartesianFromTo(cornerTopLeft, tempMidPointTop);

                        double[] vectorTop = getCartesianFromTo(cornerTopLeft, cornerTopRight);
                        // The sign of the cross product tells which side of the top edge the
                        // dragged midpoint moved to. Zero falls into the else branch.
                        double cross = crossProduct(vectorTop, vectorTopMid);

                        // Unit directions along the left side toward top-left, along the right
                        // side toward top-right, and along the top edge.
                        double[] topLeft = getPolarFromTo(cornerBottomLeft, cornerTopLeft);
                        topLeft = toUnitPolar(topLeft);

                        double[] topRight = getPolarFromTo(cornerBottomRight, cornerTopRight);
                        topRight = toUnitPolar(topRight);

                        double[] topMid = getPolarFromTo(cornerTopLeft, cornerTopRight);
                        topMid = toUnitPolar(topMid);

                        //use the drag length as magnitude
                        topLeft[0] = dragLength;
                        topRight[0] = dragLength;

                        // Turns the edge direction by 90 degrees to the normal on the drag side.
                        // Angles grow from +x toward +y, so 270 points up on screen.
                        if (cross < 0) {
                            topMid[1] = (topMid[1] - 90 + 360) % 360;
                        } else {
                            topMid[1] = (topMid[1] + 90) % 360;

                        }

                        // A side direction more than 90 degrees away from the normal is flipped,
                        // so both corners move to the same side of the edge.
                        if (angleBetween(topMid, topLeft) > 90) {
                            topLeft = oppositeDirection(topLeft);
                        }
                        if (angleBetween(topMid, topRight) > 90) {
                            topRight = oppositeDirection(topRight);
                        }

                        // The step is the length of the drag along the normal. Dragging (5, -20)
                        // on an upright rectangle gives a drag length of 20.6 at 284 degrees. With
                        // the normal at 270, cos 14 degrees is 0.970, the step is 20, and both top
                        // corners move about (0, -20).
                        double stepLength= Math.abs(Math.cos(degreesToRadians(angleBetween(cartesianToPolar(translation), topMid))));


                        stepLength = stepLength * dragLength;


                        // Both side directions get the same step, so on slanted sides the two
                        // corners travel equal distances along their sides.
                        topRight[0] = stepLength;
                        topLeft[0] = stepLength;

                        // Polar to screen offsets: length 20 at 270 degrees gives about (0, -20).
                        double[] tempLeft = polarToCartesian(topLeft);
                        double[] tempRight = polarToCartesian(topRight);


                        // top starts as the top-right corner and bottom as the top-left corner.
                        // Each axis of each move is kept only if that single-axis step stays in
                        // bounds, so a corner can slide along a bound.
                        CropPoint top = new CropPoint(cornerTopRight.posX, cornerTopRight.posY);
                        CropPoint bottom = new CropPoint(cornerTopLeft.posX, cornerTopLeft.posY);


                        if(isPointInsideBounds((int) Math.round(cornerTopRight.posX + tempRight[0]), Math.round(cornerTopRight.posY))){
                            top.posX+=tempRight[0];
                        }

                        if(isPointInsideBounds(Math.round(cornerTopRight.posX) , (int) Math.round(cornerTopRight.posY + tempRight[1]))){
                            top.posY+=tempRight[1];
                        }

                        if(isPointInsideBounds(Math.round(cornerTopLeft.posX),(int) Math.round(cornerTopLeft.posY + tempLeft[1]))){
                            bottom.posY+= tempLeft[1] ;
                        }

                        if(isPointInsideBounds((int) Math.round(cornerTopLeft.posX + tempLeft[0]), Math.round(cornerTopLeft.posY))){
                            bottom.posX+=tempLeft[0];
                        }




                        // The new pair is kept only if no two of the four corners end up within
                        // guideCircleRadius of each other.
                        if (noPointsTooClose(new CropPoint[]{top, bottom, cornerBottomRight, cornerBottomLeft})) {
                            cornerTopRight = top;
                            cornerTopLeft = bottom;
                        }


                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();


                        break;
                    }
                    case 2: {
                        // Top-right corner drag, with the same in-bounds rule as the top-left
                        // corner.
                        showPreview = true;
                        x = event.getX() - touchStart.posX;
                        y = event.getY() - touchStart.posY;

                        if (isPointInsideBounds((int) (cornerTopRight.posX + x), (int) (cornerTopRight.posY + y))) {
                            cornerTopRight.posX += x;
                            cornerTopRight.posY += y;
                        }

                        movingPoint.posX = cornerTopRight.posX;
                        movingPoint.posY = cornerTopRight.posY;

                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();
                        break;
                    }
                    case 3: {

                        // Right edge: top-right and bottom-right slide along the top and bottom
                        // sides, using the same steps as the top edge.
                        float translateY = event.getY() - touchStart.posY;
                        float translateX = event.getX() - touchStart.posX;

                        double[] translation = {translateX, translateY};


                        CropPoint tempMidPointRight = new CropPoint(midRight.posX + translateX, midRight.posY + translateY);

                        double dragLength = vectorLength(translation);


                        double[] vectorRight = getCartesianFromTo(cornerTopRight, cornerBottomRight);
                        double[] vectorRightMid = getCartesianFromTo(cornerTopRight, tempMidPointRight);


                        double cross = crossProduct(vectorRight, vectorRightMid);


                        double[] topLeft = getPolarFromTo(cornerTopLeft, cornerTopRight);
                        topLeft = toUnitPolar(topLeft);

                        double[] topRight = getPolarFromTo(cornerBottomLeft, cornerBottomRight);
                        topRight = toUnitPolar(topRight);

                        double[] rightMid = getPolarFromTo(cornerTopRight, cornerBottomRight);
                        rightMid = toUnitPolar(rightMid);


                        //use the drag length as magnitude
                        topLeft[0] = dragLength;
                        topRight[0] = dragLength;

                        if (cross < 0) {
                            rightMid[1] = (rightMid[1] - 90 + 360) % 360;
                        } else {
                            rightMid[1] = (rightMid[1] + 90) % 360;

                        }


                        if (angleBetween(rightMid, topLeft) > 90) {
                            topLeft = oppositeDirection(topLeft);
                        }
                        if (angleBetween(rightMid, topRight) > 90) {
                            topRight = oppositeDirection(topRight);
                        }

                        double stepLength= Math.abs(Math.cos(degreesToRadians(angleBetween(cartesianToPolar(translation), rightMid))));


                        stepLength = stepLength * dragLength;

                        topRight[0] = stepLength;
                        topLeft[0] = stepLength;

                        double[] tempLeft = polarToCartesian(topLeft);
                        double[] tempRight = polarToCartesian(topRight);



                        // top starts as the top-right corner and bottom as the bottom-right
                        // corner.
                        CropPoint top = new CropPoint(cornerTopRight.posX, cornerTopRight.posY);
                        CropPoint bottom = new CropPoint(cornerBottomRight.posX, cornerBottomRight.posY);


                        if(isPointInsideBounds(Math.round(cornerTopRight.posX), (int) Math.round(cornerTopRight.posY + tempRight[1]))){
                            top.posY+=tempRight[1];
                        }

                        if(isPointInsideBounds((int) Math.round(cornerTopRight.posX + tempRight[0]), Math.round(cornerTopRight.posY))){
                            top.posX+=tempRight[0];
                        }

                        if(isPointInsideBounds(Math.round(cornerBottomRight.posX),(int) Math.round(cornerBottomRight.posY + tempLeft[1]))){
                            bottom.posY+= tempLeft[1] ;
                        }

                        if(isPointInsideBounds((int) Math.round(cornerBottomRight.posX + tempLeft[0]), Math.round(cornerBottomRight.posY))){
                            bottom.posX+=tempLeft[0];
                        }




                        if (noPointsTooClose(new CropPoint[]{top, bottom, cornerBottomLeft, cornerTopLeft})) {
                            cornerTopRight = top;
                            cornerBottomRight = bottom;
                        }


                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();

                        break;


                    }
                    case 4: {
                        // Bottom-right corner drag, with the same rule as the top-left corner.
                        showPreview = true;
                        x = event.getX() - touchStart.posX;
                        y = event.getY() - touchStart.posY;

                        if (isPointInsideBounds((int) (cornerBottomRight.posX + x), (int) (cornerBottomRight.posY + y))) {
                            cornerBottomRight.posX += x;
                            cornerBottomRight.posY += y;
                        }

                        movingPoint.posX = cornerBottomRight.posX;
                        movingPoint.posY = cornerBottomRight.posY;

                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();
                        break;
                    }
                    case 5: {
                        // Bottom edge: bottom-right and bottom-left slide along the right and left
                        // sides, using the same steps as the top edge.
                        float translateY = event.getY() - touchStart.posY;
                        float translateX = event.getX() - touchStart.posX;

                        double[] translation = {translateX, translateY};


                        CropPoint tempMidPointBottom = new CropPoint(midBottom.posX + translateX, midBottom.posY + translateY);

                        double dragLength = vectorLength(translation);


                        double[] vectorBottom = getCartesianFromTo(cornerBottomLeft, cornerBottomRight);
                        double[] vectorBottomMid = getCartesianFromTo(cornerBottomLeft, tempMidPointBottom);

                        double cross = crossProduct(vectorBottom, vectorBottomMid);

                        double[] topLeft = getPolarFromTo(cornerTopLeft, cornerBottomLeft);
                        topLeft = toUnitPolar(topLeft);

                        double[] topRight = getPolarFromTo(cornerTopRight, cornerBottomRight);
                        topRight = toUnitPolar(topRight);

                        double[] bottomMid = getPolarFromTo(cornerBottomLeft, cornerBottomRight);
                        bottomMid = toUnitPolar(bottomMid);


                        //use the drag length as magnitude
                        topLeft[0] = dragLength;
                        topRight[0] = dragLength;

                        if (cross < 0) {
                            bottomMid[1] = (bottomMid[1] - 90 + 360) % 360;
                        } else {
                            bottomMid[1] = (bottomMid[1] + 90) % 360;

                        }


                        if (angleBetween(bottomMid, topLeft) > 90) {
                            topLeft = oppositeDirection(topLeft);
                        }
                        if (angleBetween(bottomMid, topRight) > 90) {
                            topRight = oppositeDirection(topRight);
                        }

                        double stepLength= Math.abs(Math.cos(degreesToRadians(angleBetween(cartesianToPolar(translation), bottomMid))));


                        stepLength = stepLength * dragLength;

                        topRight[0] = stepLength;
                        topLeft[0] = stepLength;

                        double[] tempLeft = polarToCartesian(topLeft);
                        double[] tempRight = polarToCartesian(topRight);


                        // top starts as the bottom-right corner and bottom as the bottom-left
                        // corner.
                        CropPoint top = new CropPoint(cornerBottomRight.posX, cornerBottomRight.posY);
                        CropPoint bottom = new CropPoint(cornerBottomLeft.posX, cornerBottomLeft.posY);



                        if(isPointInsideBounds((int) Math.round(cornerBottomRight.posX + tempRight[0]), Math.round(cornerBottomRight.posY))){
                            top.posX+=tempRight[0];
                        }

                        if(isPointInsideBounds(Math.round(cornerBottomRight.posX) , (int) Math.round(cornerBottomRight.posY + tempRight[1]))){
                            top.posY+=tempRight[1];
                        }

                        if(isPointInsideBounds(Math.round(cornerBottomLeft.posX),(int) Math.round(cornerBottomLeft.posY + tempLeft[1]))){
                            bottom.posY+= tempLeft[1] ;
                        }

                        if(isPointInsideBounds((int) Math.round(cornerBottomLeft.posX + tempLeft[0]), Math.round(cornerBottomLeft.posY))){
                            bottom.posX+=tempLeft[0];
                        }

                        if (noPointsTooClose(new CropPoint[]{top, bottom, cornerTopRight, cornerTopLeft})) {
                            cornerBottomRight = top;
                            cornerBottomLeft = bottom;
                        }


                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();

                        break;
                    }
                    case 6: {
                        // Bottom-left corner drag, with the same rule as the top-left corner.
                        showPreview = true;
                        x = event.getX() - touchStart.posX;
                        y = event.getY() - touchStart.posY;

                        if (isPointInsideBounds((int) (cornerBottomLeft.posX + x), (int) (cornerBottomLeft.posY + y))) {
                            cornerBottomLeft.posX += x;
                            cornerBottomLeft.posY += y;
                        }

                        movingPoint.posX = cornerBottomLeft.posX;
                        movingPoint.posY = cornerBottomLeft.posY;

                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();
                        break;
                    }
                    case 7: {

                        // Left edge: top-left and bottom-left slide along the top and bottom
                        // sides, using the same steps as the top edge.
                        float translateY = event.getY() - touchStart.posY;
                        float translateX = event.getX() - touchStart.posX;

                        double[] translation = {translateX, translateY};


                        CropPoint tempMidPointLeft = new CropPoint(midLeft.posX + translateX, midLeft.posY + translateY);

                        double dragLength = vectorLength(translation);


                        double[] vectorLeft = getCartesianFromTo(cornerTopLeft, cornerBottomLeft);
                        double[] vectorLeftMid = getCartesianFromTo(cornerTopLeft, tempMidPointLeft);


                        double cross = crossProduct(vectorLeft, vectorLeftMid);

                        double[] topLeft = getPolarFromTo(cornerTopRight, cornerTopLeft);
                        topLeft = toUnitPolar(topLeft);

                        double[] topRight = getPolarFromTo(cornerBottomRight, cornerBottomLeft);
                        topRight = toUnitPolar(topRight);

                        double[] leftMid = getPolarFromTo(cornerTopLeft, cornerBottomLeft);
                        leftMid = toUnitPolar(leftMid);

                        //use the drag length as magnitude
                        topLeft[0] = dragLength;
                        topRight[0] = dragLength;


                        if (cross < 0) {
                            leftMid[1] = (leftMid[1] - 90 + 360) % 360;
                        } else {
                            leftMid[1] = (leftMid[1] + 90) % 360;

                        }

                        if (angleBetween(leftMid, topLeft) > 90) {
                            topLeft = oppositeDirection(topLeft);
                        }
                        if (angleBetween(leftMid, topRight) > 90) {
                            topRight = oppositeDirection(topRight);
                        }

                        double stepLength= Math.abs(Math.cos(degreesToRadians(angleBetween(cartesianToPolar(translation), leftMid))));


                        stepLength = stepLength * dragLength;

                        topRight[0] = stepLength;
                        topLeft[0] = stepLength;

                        double[] tempLeft = polarToCartesian(topLeft);
                        double[] tempRight = polarToCartesian(topRight);

                        // top starts as the top-left corner and bottom as the bottom-left corner.
                        CropPoint top = new CropPoint(cornerTopLeft.posX, cornerTopLeft.posY);
                        CropPoint bottom = new CropPoint(cornerBottomLeft.posX, cornerBottomLeft.posY);


                        if(isPointInsideBounds(Math.round(cornerTopLeft.posX), (int) Math.round(cornerTopLeft.posY + tempRight[1]))){
                            top.posY+=tempRight[1];
                        }

                        if(isPointInsideBounds((int) Math.round(cornerTopLeft.posX + tempRight[0]), Math.round(cornerTopLeft.posY))){
                            top.posX+=tempRight[0];
                        }

                        if(isPointInsideBounds(Math.round(cornerBottomLeft.posX),(int) Math.round(cornerBottomLeft.posY + tempLeft[1]))){
                            bottom.posY+= tempLeft[1] ;
                        }

                        if(isPointInsideBounds((int) Math.round(cornerBottomLeft.posX + tempLeft[0]), Math.round(cornerBottomLeft.posY))){
                            bottom.posX+=tempLeft[0];
                        }


                        if (noPointsTooClose(new CropPoint[]{top, bottom, cornerTopRight, cornerBottomRight})) {
                            cornerTopLeft = top;
                            cornerBottomLeft = bottom;
                        }


                        touchStart.posX = event.getX();
                        touchStart.posY = event.getY();


                        break;
                    }
                }

                //mid point top
                midTop.posX = (cornerTopLeft.posX + cornerTopRight.posX) / 2f;
                midTop.posY = (cornerTopLeft.posY + cornerTopRight.posY) / 2f;

                //mid point right
                midRight.posX = (cornerTopRight.posX + cornerBottomRight.posX) / 2f;
                midRight.posY = (cornerTopRight.posY + cornerBottomRight.posY) / 2f;

                //mid point bottom
                midBottom.posX = (cornerBottomLeft.posX + cornerBottomRight.posX) / 2f;
                midBottom.posY = (cornerBottomLeft.posY + cornerBottomRight.posY) / 2f;

                //mid point left
                midLeft.posX = (cornerBottomLeft.posX + cornerTopLeft.posX) / 2f;
                midLeft.posY = (cornerBottomLeft.posY + cornerTopLeft.posY) / 2f;

                // The midpoints above follow the corners after every move, even a blocked one.
                // invalidate then redraws the outline, handles and preview.
                invalidate();
                break;
            }
        }
        return true;
    }


    /**
     * Returns false when any pair is within guideCircleRadius, with the boundary counted as too
     * close. With a radius of 20, points 12 and 16 apart on the two axes are exactly 20 apart and
     * fail.
     */
    boolean noPointsTooClose(CropPoint[] crops) {
        // Checks each unordered pair once, which is six pairs for four points.
        for (int i = 0; i < crops.length; i++) {
            for (int j = i + 1; j < crops.length; j++) {
                double dx = Math.abs(crops[i].posX - crops[j].posX);
                double dy = Math.abs(crops[i].posY - crops[j].posY);
                if (dx * dx + dy * dy <= guideCircleRadius * guideCircleRadius) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes polar vectors as [length, degrees] and returns the smaller angle between their
     * directions, from 0 to 180. Directions 350 and 10 give 20.
     */
    double angleBetween(double[] vector1, double[] vector2) {
        double difference = (Math.max(vector1[1], vector2[1]) - Math.min(vector1[1], vector2[1]));
        //use the smaller of the two angles
        return Math.min(difference, 360 - difference);
    }

    double[] getCartesianFromTo(CropPoint p1, CropPoint p2) {
        return new double[]{p2.posX - p1.posX, p2.posY - p1.posY};
    }

    /**
     * Polar vectors here are [length, degrees in 0 to 360), with the angle measured from +x toward
     * +y, which is clockwise on screen.
     */
    double[] getPolarFromTo(CropPoint p1, CropPoint p2) {

        return cartesianToPolar(getCartesianFromTo(p1, p2));

    }


    /**
     * Angles are stored in degrees, so they pass through degreesToRadians first.
     */
    double[] polarToCartesian(double[] polarVector) {
        double x = polarVector[0] * Math.cos(degreesToRadians(polarVector[1]));
        double y = polarVector[0] * Math.sin(degreesToRadians(polarVector[1]));

        return new double[]{x, y};
    }

    double[] cartesianToPolar(double[] cartesianVector) {
        double magnitude = vectorLength(cartesianVector);
        double angle = vectorAngle(cartesianVector);

        return new double[]{magnitude, angle};
    }

    double vectorLength(double[] cartesianVector) {
        double x = cartesianVector[0];
        double y = cartesianVector[1];


        return Math.sqrt(x * x + y * y);
    }

    /**
     * atan2 gives -180 to 180. Adding 360 and taking the remainder maps -90 to 270 and leaves 90
     * at 90.
     */
    double vectorAngle(double[] cartesianVector) {
        double x = cartesianVector[0];
        double y = cartesianVector[1];

        double angle = radiansToDegrees(Math.atan2(y, x));
        //to positive degrees
        angle += 360;
        angle %= 360;
        return angle;
    }

    double[] toUnitPolar(double[] polarVector) {
        // Lengths under 1e-8 give [0, 0], so a zero vector gets no direction. Any other length
        // becomes 1 and keeps its angle.
        if (polarVector[0] < 1e-8) {
            return new double[]{0, 0};
        } else {
            return new double[]{1, polarVector[1]};
        }
    }

    /**
     * Adds 180 degrees modulo 360 and keeps the length, so 270 becomes 90.
     */
    double[] oppositeDirection(double[] polarVector) {
        double direction = polarVector[1];
        direction += 180;
        direction %= 360;

        return new double[]{polarVector[0], direction};
    }

    /**
     * The z component of the 2D cross product. Its sign says which side of v1 v2 points to.
     */
    double crossProduct(double[] v1, double[] v2) {
        return v1[0] * v2[1] - v1[1] * v2[0];
    }


    /**
     * Rect.contains counts the right and bottom edges as outside, so a point on any edge is
     * retried one pixel inward. (right, bottom) fails, then (right - 1, bottom) fails, then (right
     * - 1, bottom - 1) passes. Each retry overwrites the result, and the answer is false while
     * imageBounds is null.
     */
    private boolean isPointInsideBounds(int x,int y) {
        boolean inside = false;
        if (imageBounds != null) {
            inside = imageBounds.contains(x,y);

            if (!inside) {
                if (x == imageBounds.right) {
                    x -= 1;
                    inside = imageBounds.contains(x,y);
                }
                if (y == imageBounds.bottom) {
                    y -= 1;
                    inside = imageBounds.contains(x,y);
                }
                if (x == imageBounds.left) {
                    x += 1;
                    inside = imageBounds.contains(x,y);
                }
                if (y == imageBounds.top) {
                    y += 1;
                    inside = imageBounds.contains(x,y);
                }
            }
        }
        return inside;
    }

    /**
     * Moves the outline to a preset: 0 restores the saved cropPoints and 1 covers imageBounds. It
     * does nothing before imageBounds exists. It marks the crop valid and clears the warning
     * without running the checks.
     */
    public void setCropPreset(int presetType){
        if(imageBounds!=null) {
            switch(presetType){
                //original crop
                case 0:{
                    // cropPoints hold view pixels, which setCropRectangle uses as they are once
                    // first layout has run.
                    setCropRectangle(cropPoints);
                    break;
                }
                //full screen
                case 1:{

                    // Only the first four entries are filled, and only those are read.
                    CropPoint[] p=new CropPoint[8];

                    p[0] = new CropPoint(imageBounds.left,imageBounds.top);
                    p[1] = new CropPoint(imageBounds.right, imageBounds.top);
                    p[2] = new CropPoint(imageBounds.right, imageBounds.bottom);
                    p[3] = new CropPoint(imageBounds.left, imageBounds.bottom);
                    setCropRectangle(p);
                    break;
                }


            }
            clearCropWarning();
            cropValid=true;
            //mid point top
            midTop.posX = (cornerTopLeft.posX + cornerTopRight.posX) / 2f;
            midTop.posY = (cornerTopLeft.posY + cornerTopRight.posY) / 2f;

            //mid point right
            midRight.posX = (cornerTopRight.posX + cornerBottomRight.posX) / 2f;
            midRight.posY = (cornerTopRight.posY + cornerBottomRight.posY) / 2f;

            //mid point bottom
            midBottom.posX = (cornerBottomLeft.posX + cornerBottomRight.posX) / 2f;
            midBottom.posY = (cornerBottomLeft.posY + cornerBottomRight.posY) / 2f;

            //mid point left
            midLeft.posX = (cornerTopLeft.posX + cornerBottomLeft.posX) / 2f;
            midLeft.posY = (cornerTopLeft.posY + cornerBottomLeft.posY) / 2f;
            invalidate();
        }
    }

    /**
     * Returns the result of the last check without running it again. A valid result also clears
     * the red outline and the toast.
     */
    public boolean isCropValid(){
        if(cropValid){
            clearCropWarning();
        }
        return cropValid;
    }

    public void clearCropWarning(){
        strokePaint.setARGB(255, 0, 174, 239);
        linePaint.setARGB(255, 0, 174, 239);
        toast.cancel();
    }

    /**
     * This returns the view to its pre-layout state, so the next updateImageBounds treats the next
     * layout as the first. pendingReset stays set until setCropRectangle runs during first layout.
     * While it is set, a rejected first crop keeps its corners rather than getting the full
     * preset.
     */
    public void resetCropState(){
        strokePaint.setARGB(255, 0, 174, 239);
        fillPaint.setARGB(0, 109, 207, 246);
        touchStart = new CropPoint();
        anchorPoint = new CropPoint();
        movingPoint = new CropPoint();
        cornerTopLeft = new CropPoint();
        cornerTopRight = new CropPoint();
        cornerBottomLeft = new CropPoint();
        cornerBottomRight = new CropPoint();
        midTop = new CropPoint();
        midBottom = new CropPoint();
        midRight = new CropPoint();
        midLeft = new CropPoint();
        upright=true;
        firstLayout=true;
        cropValid=true;
        zoomScale=1f;
        rotationAngle=0;
        // A null imageBounds makes the next draw call updateImageBounds. Until then, setCropPreset
        // does nothing and isPointInsideBounds refuses every drag.
        imageBounds=null;
        cropPoints=null;
        fitWidth=true;
        rotated=false;
        activeHandle=-1;
        pendingReset=true;
        filterMask=null;
    }

    /**
     * Folds the turn sum into 0 to 359 and stores it back. Java's % keeps the sign, so -90 stays
     * -90 and then becomes 270.
     */
    public int getRotationAngle() {
        rotationAngle=rotationAngle%360;

        if(rotationAngle<0){
            rotationAngle+=360;
        }
        return rotationAngle;
    }

    /**
     * Shades the four regions between imageBounds and the outline. Each region is a polygon made
     * of two bounds corners and the two outline corners nearest that screen edge. Which named
     * corners those are depends on the turn, since the names follow the image. Any angle other
     * than the four quarter angles shades nothing.
     */
    public void drawCropOverlay(Canvas canvas) {
        int rotation=getRotationAngle();
        Path drawablePath=new Path();

        switch(rotation){
            // No turn: the corner names match their screen positions.
            case 0:{

                //Draw Top
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);

                //Draw Left
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);




                //Draw Bottom
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);


                //draw last Right
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);
                break;
            }

            // At 90 degrees, bottom-left sits at the screen's top-left, top-left at the top-right,
            // top-right at the bottom-right, and bottom-right at the bottom-left.
            case 90:{


                //Draw Top
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);

                //Draw Left
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);




                //Draw Bottom
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);


                //draw last Right
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);

                break;
            }

            // At 180 degrees, every corner sits at the screen position opposite its name.
            case 180:{

                //Draw Top
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);

                //Draw Left
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);




                //Draw Bottom
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);


                //draw last Right
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);
                break;
            }

            // At 270 degrees, top-right sits at the screen's top-left, bottom-right at the
            // top-right, bottom-left at the bottom-right, and top-left at the bottom-left.
            case 270:{

                //Draw Top
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);

                //Draw Left
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.top);
                drawablePath.lineTo(cornerTopRight.posX, cornerTopRight.posY);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.top);
                canvas.drawPath(drawablePath,shadePaint);




                //Draw Bottom
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.left, imageBounds.bottom);
                drawablePath.lineTo(cornerTopLeft.posX, cornerTopLeft.posY);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(imageBounds.left, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);


                //draw last Right
                drawablePath=new Path();
                drawablePath.moveTo(imageBounds.right, imageBounds.bottom);
                drawablePath.lineTo(cornerBottomLeft.posX, cornerBottomLeft.posY);
                drawablePath.lineTo(cornerBottomRight.posX, cornerBottomRight.posY);
                drawablePath.lineTo(imageBounds.right, imageBounds.top);
                drawablePath.lineTo(imageBounds.right, imageBounds.bottom);
                canvas.drawPath(drawablePath,shadePaint);
                break;
            }


        }

    }

    /**
     * The same conversion as Math.toDegrees; degreesToRadians below is its inverse.
     */
    double radiansToDegrees(double rads) {
        return rads * 180 / Math.PI;
    }

    double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
    }



}
