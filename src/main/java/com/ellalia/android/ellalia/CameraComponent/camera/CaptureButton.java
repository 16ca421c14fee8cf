/*
 * Provides an image button that, in batch mode, overlays a translucent circle near its top-right
 * with a sequence label drawn inside it. The label is skipped when the text is "0". onMeasure
 * derives the circle centre and radius from the measured size. setSequence positions the text
 * relative to that centre, and onMeasure calls it again so the text follows a new size. Batch-mode
 * drawing expects setSequence to have been called, because onDraw reads the sequence text.
 */
package com.ellalia.android.ellalia.CameraComponent.camera;

import ae.ellalia.android.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class CaptureButton extends ImageButton {

    private int viewWidth;
    private int viewHeight;
    private boolean batchModeEnabled;
    private PointF circleCenter;
    private PointF textPosition;
    private Paint circlePaint;
    private Paint textPaint;
    private int circleRadius;
    private String sequence;

    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public void setBatchModeEnabled(boolean value)
    {
        if(batchModeEnabled != value) {
            batchModeEnabled = value;
            invalidate();
        }
    }

    public boolean isBatchModeEnabled()
    {
        return batchModeEnabled;
    }

    public void setSequence(String text)
    {
        sequence = text;

        float textWidth = textPaint.measureText(sequence);

        // The text is centred horizontally on the circle. Its baseline sits 5dp below the centre
        // so the glyphs look roughly vertically centred. Before the first measure the centre is
        // still (0, 0).
        textPosition.x = circleCenter.x -  textWidth / 2;
        textPosition.y = circleCenter.y + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        invalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // For example, a 200x340 button gives a centre of (157, 10) and a radius of 40. The circle
        // is therefore clipped by the top edge.
        circleCenter.x = (int) (viewWidth / 1.27);
        circleCenter.y = viewHeight / 34;

        circleRadius = viewWidth / 5;
        if (sequence != null)
            setSequence(sequence);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(batchModeEnabled)
        {
            canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, circlePaint);
            // The circle is still drawn when the sequence is "0"; only the label is left out.
            if(!sequence.equals("0"))
                canvas.drawText(sequence, textPosition.x, textPosition.y, textPaint);
        }
    }

    private void initPaints()
    {
        batchModeEnabled = false;
        circleCenter = new PointF();
        textPosition = new PointF();

        circlePaint = new Paint();
        // The alpha is set separately to 200 afterwards, which makes the circle partly opaque
        // whatever alpha the colour int carries.
        circlePaint.setColor(0xFF9312);
        circlePaint.setAntiAlias(true);
        circlePaint.setAlpha(200);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
    }


}
