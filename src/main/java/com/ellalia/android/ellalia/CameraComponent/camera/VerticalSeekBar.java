/*
 * Provides a SeekBar turned on its side. Measurement and size are done with width and height
 * swapped, the canvas is rotated before the base class draws, and touch y is mapped to progress so
 * the top is the maximum. The listener is held here instead of being handed to the base class.
 * onTouchEvent and setProgressAndThumb call it directly, and each needs it set beforehand. With
 * auto-hide on, a handler post makes the bar invisible after hideDelay. A touch down cancels that
 * hide, and lifting or cancelling the touch schedules it again.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener progressListener;
    private int lastProgress = 0;
    private Handler handler;
    private boolean autoHide = false;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    private long hideDelay;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The dimensions are swapped so the base class lays out its horizontal track along this
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The width becomes the base class's measured height, which is the bar's thickness, and
        // the height becomes half the available height. For example, 1600 available gives a bar
        // 800 pixels tall.
        setMeasuredDimension(getMeasuredHeight(), MeasureSpec.getSize(heightMeasureSpec) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating and then shifting by the height places the horizontally drawn bar inside the
        // view, with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Not passed to the base class, so the base class never reports changes. Every callback
        // comes from this class's own calls.
        progressListener = listener;
    }

    public void setAutoHide(boolean value, long hideDelay)
    {
        autoHide = value;
        this.hideDelay = hideDelay;
        if(autoHide)
            scheduleHide();
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        if(autoHide) {
            cancelHide();
            scheduleHide();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(autoHide) cancelHide();
                // A touch down only starts tracking; progress changes only on move events.
                progressListener.onStartTrackingTouch(this);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);

                // For example, with a maximum of 100, a height of 800 and y at 200, progress is
                // 100 - 25 = 75. The clamps handle a finger that leaves the view above or below
                // it.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                if (progress < 0)
                    progress = 0;
                if (progress > getMax())
                    progress = getMax();
                setProgress(progress);


                // The listener is notified only when the value differs from the last reported
                // value, so moves that land on the same step are not reported.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    progressListener.onProgressChanged(this, progress, true);
                }

                // The swapped size pass is run again so the base class repositions the thumb for
                // the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                if(autoHide) scheduleHide();
                progressListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                if(autoHide) scheduleHide();
                progressListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
        }
        return true;
    }

    private void cancelHide() {
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleHide() {
        handler.postDelayed(hideRunnable, hideDelay);
    }

    /**
     * Sets progress from code but reports it to the listener as fromUser true. Auto-hide also
     * treats this like a touch, showing the bar and restarting the hide delay.
     */
    public void setProgressAndThumb(int value) {

        if(autoHide) {
            setVisibility(VISIBLE);
            cancelHide();
            scheduleHide();
        }

        setProgress(value);

        onSizeChanged(getWidth(), getHeight(), 0, 0);

        if (value != lastProgress) {
            lastProgress = value;
            progressListener.onProgressChanged(this, lastProgress, true);
        }
    }

    public void setMaximum(int maximum) {
        setMax(maximum);
    }

    public int getMaximum() {
        return getMax();
    }

    private void initHandler() {
        // The Handler binds to the looper of the thread that constructs the view, so hide posts
        // run on that thread.
        handler = new Handler();
    }
}
