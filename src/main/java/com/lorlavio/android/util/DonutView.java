package com.lorlavio.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorlavio.android.R;

/**
 * DonutView class is used to draw the donuts for the progress bars.
 * It draws how many items the user has completed out of the total, with a weekly (blue) or daily (yellow) gradient.
 */
public class DonutView extends View {

    public float percentDone = 0;
    public float radius;
    public float diameter;
    public Paint fillPaint;
    public Paint dashedPaint;
    public RectF container;
    private TextPaint centerText;

    private SweepGradient blueGradient; // Weekly
    private SweepGradient yellowGradient; // Daily

    public int totalItems = 0;
    public int doneItems = 0;

    public boolean isBlue = true;

    /**
     * Constructor for the DonutView
     *
     * @param context
     * A reference to the current context of the view
     * @param attrs
     * xml attributes used to configure the view
     */
    public DonutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only index 0 of the DonutView attributes is read, as a pixel dimension defaulting to 20.
        // finally makes sure the TypedArray is recycled even if reading throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DonutView, 0, 0);
        try {
            radius = a.getDimension(0, 20);
        } finally {
            a.recycle();
        }

        // The view asks for a square of this size in onMeasure.
        diameter = 2 * radius;

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.STROKE);
        // 20 pixels regardless of screen density.
        fillPaint.setStrokeWidth(20);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setDither(true);
        dashedPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        dashedPaint.setStyle(Paint.Style.STROKE);
        // 5 px dashes with 8 px gaps trace the whole ring behind the fill.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));
        dashedPaint.setStrokeWidth(3);

        centerText = new TextPaint();
        centerText.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        centerText.setTextAlign(Paint.Align.CENTER);
        float sp = 18f;
        // 18sp converted to pixels, so the text follows the user's font scale.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        centerText.setTextSize(px);


        // Inset by a tenth of the radius. A radius of 20 gives a box from 2 to 38.
        float padding = 0.1f * radius;
        container = new RectF(padding, padding, diameter - padding, diameter - padding);


        // Centred at (radius, radius), the donut centre, so the colours sweep around the ring.
        blueGradient = new SweepGradient(radius, radius,
                new int[]{
                        getResources().getColor(R.color.weekly_start),   // start angle
                        getResources().getColor(R.color.weekly_middle),
                        getResources().getColor(R.color.weekly_end)     // end angle
                },
                new float[]{0, 0.5f, 0.95f});
        yellowGradient = new SweepGradient(radius, radius,
                new int[]{
                        getResources().getColor(R.color.daily_start),   // start angle
                        getResources().getColor(R.color.daily_middle),   //middle
                        getResources().getColor(R.color.daily_end)     // end angle
                },
                new float[]{0, 0.5f, 0.95f});    // percent (0-1) of each color position

    }

    /**
     * Method for setting the information for the total amount of rows
     * @param done
     * The amount of items that have been completed by the user
     * @param total
     * The total amount of rows that need to be completed by the user
     */
    public void setDoneAndTotal(int done, int total) {
        // Float division: 3 of 4 gives 0.75, a 270-degree arc. A total of 0 makes this NaN or
        // infinity.
        percentDone = (float) done / total;
        doneItems = done;
        totalItems = total;
        invalidate(); // Redraw the view
    }

    /**
     * This is used to make sure it is the weekly bar
     * @param isBlue
     * True if it is a weekly bar, otherwise false for daily bar
     */
    public void setIsBlue(boolean isBlue) {
        // Takes effect on the next draw; this does not call invalidate.
        this.isBlue = isBlue;
    }

    /**
     * Draws the donut itself.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isBlue) {
            fillPaint.setShader(blueGradient);
        } else {
            fillPaint.setShader(yellowGradient);
        }

        // Rotate the canvas so that the gradient starts from the top of the circle
        canvas.save();
        // Android arcs start at 3 o'clock. -90 moves both 0 degrees and the gradient start to 12
        // o'clock.
        canvas.rotate(-90, radius, radius);

        // Drawn first so the fill arc is painted over the dashed track.
        canvas.drawArc(container, 0, 359.9f, false, dashedPaint);
        canvas.drawArc(container, 0, 360 * percentDone, false, fillPaint);
        // Restored before drawing the text so the label is not rotated.
        canvas.restore();

        // Draw the items completed out of total text:
        int textOffset = (int) (radius - ((centerText.descent() + centerText.ascent()) / 2));
        canvas.drawText(doneItems + "/" + totalItems, radius, textOffset, centerText);
    }

    /**
     * Used to make sure each DonutView is the correct dimensions
     * @param widthMeasureSpec
     * Horizontal space requirements as imposed by the parent. The requirements are encoded with constants in View.MeasureSpec.
     * @param heightMeasureSpec
     * Vertical space requirements as imposed by the parent. The requirements are encoded with constants in MeasureSpec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = (int) diameter;
        int desiredHeight = (int) diameter;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only AT_MOST can shrink the diameter. EXACTLY and UNSPECIFIED both get the full
        // diameter.
        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }


}
