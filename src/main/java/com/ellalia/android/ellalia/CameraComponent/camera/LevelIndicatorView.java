/*
 * Draws an overlay over the preview rect that shows a 3x3 grid in mode 1, corner brackets in mode
 * 2 and nothing in mode 0. When the sensor is enabled it also draws a bubble level. Accelerometer
 * readings move a dot inside a circle near the lower right of the preview, and the circle turns
 * green when the dot is within 3 pixels of centre. setPreviewBounds must run before modes 1 and 2
 * or the level are drawn, because every shape is derived from those bounds. Sensor listening
 * starts and stops through setSensorEnabled, and updateSensorRegistration lets the host pause and
 * resume it.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

class LevelIndicatorView extends View implements SensorEventListener {
    private Paint outerPaint;
    private Paint gridPaint;
    private Paint backgroundPaint;
    private Paint clearPaint;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private Paint dotPaint;

    private PointF centerPoint;
    private PointF dotPosition;

    private float outerRadius;
    private float dotRadius;
    private float scale;
    private float lastY;
    private float lastX;
    private float rectHeight;
    private float gridRight;
    private float gridColumnWidth;
    private float gridRowHeight;

    private int mode;
    private boolean sensorEnabled;
    private boolean hidden = false;
    private Rect frame;
    private Rect innerSideRect;
    private Rect innerBottomRect;
    private Rect bounds;

    public LevelIndicatorView(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context)
    {
        // Drawing must be enabled here, or onDraw would not run for this view.
        setWillNotDraw(false);

        mode = 0;
        sensorEnabled = false;

        dotPosition = new PointF();
        centerPoint = new PointF();

        outerPaint = new Paint();
        outerPaint.setColor(Color.WHITE);
        outerPaint.setStrokeWidth(3);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);
        dotPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.CLEAR ));
        clearPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);

        // Get an instance of the SensorManager
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setMode(int value)
    {
        // Only modes 0, 1 and 2 are accepted. Any other value is ignored and the current mode is
        // kept.
        if(value >= 0 && value < 3) {
            mode = value;
            invalidate();
        }
    }

    public int getMode()
    {
        return mode;
    }

    public void setSensorEnabled(boolean value)
    {
        // Registration changes only when the value actually changes, so repeated calls with the
        // same value have no effect.
        if(!sensorEnabled && value) {
            sensorEnabled = true;
            updateSensorRegistration(true);
            invalidate();
        }
        else if(sensorEnabled && !value) {
            sensorEnabled = false;
            updateSensorRegistration(false);
            invalidate();
        }
    }

    public boolean isSensorEnabled()
    {
        return sensorEnabled;
    }

    public void updateSensorRegistration(boolean enable) {
        // Registers only while the level is enabled. For example, a host can pass false when
        // paused and true when resumed, and the sensor comes back only if it was enabled before.
        if(enable && sensorEnabled) {
            Log.d("CameraSurfaceView", "register sensor ..");
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.d("CameraSurfaceView", "unregister sensor ..");
            sensorManager.unregisterListener(this);
        }
    }

    private void drawDot(Canvas canvas)
    {
        canvas.drawCircle(centerPoint.x, centerPoint.y, outerRadius, outerPaint);
        canvas.drawCircle(dotPosition.x, dotPosition.y, dotRadius, dotPaint);
    }

    private void drawGridLines(Canvas canvas)
    {
        // top line
        canvas.drawLine(bounds.left, bounds.top, gridRight,  bounds.top, gridPaint);
        // bottom line
        canvas.drawLine(bounds.left, bounds.top + bounds.height(), gridRight,  bounds.top + bounds.height(), gridPaint);

        // first row line
        canvas.drawLine(bounds.left, bounds.top + gridRowHeight, gridRight,  bounds.top + gridRowHeight, gridPaint);
        // second row line
        canvas.drawLine(bounds.left, bounds.top + gridRowHeight * 2, gridRight,  bounds.top + gridRowHeight * 2, gridPaint);

        // first column line
        canvas.drawLine(bounds.left + gridColumnWidth, bounds.top, bounds.left + gridColumnWidth, bounds.top + bounds.height(), gridPaint);
        // second column line
        canvas.drawLine(bounds.left + gridColumnWidth * 2, bounds.top, bounds.left + gridColumnWidth * 2, bounds.top + bounds.height(), gridPaint);
    }

    private void drawFrame(Canvas canvas)
    {
        canvas.drawRect(frame.left, frame.top, frame.right, frame.bottom, gridPaint);

        // The two clear strokes erase the middle of each frame edge. innerSideRect removes the top
        // and bottom middles, and innerBottomRect removes the left and right middles, so only
        // corner segments of length inset remain.
        canvas.drawRect(innerSideRect.left, innerSideRect.top, innerSideRect.right, innerSideRect.bottom, clearPaint);

        canvas.drawRect(innerBottomRect.left, innerBottomRect.top, innerBottomRect.right, innerBottomRect.bottom, clearPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
       if(!hidden) {
           if (mode == 1) drawGridLines(canvas);
           else if (mode == 2) drawFrame(canvas);
           else {
               canvas.drawColor(Color.TRANSPARENT);
           }

           // The dot and its circle are drawn over whichever mode's shapes were drawn just before.
           if(sensorEnabled) drawDot(canvas);
           else
               canvas.drawColor(Color.TRANSPARENT);
       }
    }

    public void moveDot(float x, float y){

        // The movement is accepted only when the scaled offset stays inside the outer circle.
        // Since scale is outerRadius / 11, this means a reading whose x and y magnitude is below
        // 11. A rejected reading leaves the dot where it was. Before setPreviewBounds, outerRadius
        // is 0, so the dot never moves.
        y *= scale;
        x *= scale;

        // Check whether the ball's new position will meet the outside edge
        if (Math.sqrt((x * x) + (y * y)) < outerRadius) {
            dotPosition.x = x + centerPoint.x;
            dotPosition.y = y + centerPoint.y;

            // The tolerance is 3 pixels on each axis. With a 1080-wide preview (scale of about
            // 8.18), that is roughly 0.37 per axis in accelerometer units.
            if(Math.abs(centerPoint.x - dotPosition.x) <= 3 && Math.abs(centerPoint.y - dotPosition.y) <=3)
                outerPaint.setColor(Color.GREEN);
            else
            outerPaint.setColor(Color.WHITE);

            invalidate();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // prevent too many updates: only update if the x or y values have changed
        if(lastY != event.values[1] || lastX != event.values[0]) {

            lastY = event.values[1];
            lastX = event.values[0];

            // x is negated so the dot moves opposite to the sign of the x reading. Only the first
            // two axes are used.
            moveDot(-lastX, lastY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setPreviewBounds(Rect rect)
    {
        this.bounds = rect;
        rectHeight = this.bounds.height();
        gridRight = this.bounds.right;
        gridColumnWidth = this.bounds.width() / 3f;
        gridRowHeight = rectHeight / 3;

        // The centre sits one sixth of the width in from the right edge and one sixth of the
        // height up from the bottom edge. For example, bounds of (0, 240, 1080, 1680) give a
        // centre of (900, 1440), an outer radius of 90 and a dot radius of 7.5.
        centerPoint.x = this.bounds.right - this.bounds.width() / 6;
        centerPoint.y = this.bounds.height() + this.bounds.top - this.bounds.height() / 6;

        // width() / 12 is integer division, so outerRadius is a whole number of pixels before it
        // becomes a float.
        outerRadius = this.bounds.width() / 12;
        dotRadius = outerRadius / 12;
        scale = outerRadius / 11;


        int inset = this.bounds.width() / 15;
        int insetY = this.bounds.width() / 20;
        // With the same 1080-wide bounds, the inset is 72 and insetY is 54, so the frame is (72,
        // 294, 1008, 1626). The brackets then use an inset of 108.
        frame = new Rect(this.bounds.left + inset, this.bounds.top + insetY,this.bounds.right - inset,  this.bounds.bottom- insetY  );


        inset = this.bounds.width() / 10;
        innerSideRect = new Rect(frame.left + inset, frame.top , frame.right - inset, frame.bottom);
        innerBottomRect = new Rect(frame.left, frame.top+inset, frame.right, frame.bottom-inset);

        invalidate();
    }
}
