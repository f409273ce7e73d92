/*
 * Draws a pie-style progress indicator: a filled background circle, with a wedge in the main
 * colour on top whose sweep is set by setScale. onSizeChanged fits the circle to the largest
 * square centred in the view. Until that has happened, onDraw paints nothing.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieProgressView extends View {

    private int diameter;
    private int centerX;
    private int centerY;

    Paint paint = new Paint();

    public PieProgressView(Context context) {
        this(context, null);
    }

    public PieProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
    }


    int bGColor = Color.parseColor("#e46452");
    int mainColor = Color.parseColor("#ffffff");

    public void setbGColor(int color) {
        this.bGColor = color;
    }

    public void setMainColor(int color) {
        this.mainColor = color;
    }

    /**
     * This is the sweep angle in degrees, drawn clockwise from the top; 90 fills a quarter of the
     * circle.
     */
    float scale = 0;//0-360

    public void setScale(float scaleD) {
        scale = scaleD;
        invalidate();
    }

    RectF rect;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 200x100 view gives diameter 100, centre (100,50) and bounds (50,0,150,100).
        diameter = getMeasuredWidth() >= getMeasuredHeight() ? getMeasuredHeight() : getMeasuredWidth();
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        rect = new RectF(centerX - diameter / 2,
                centerY - diameter / 2,
                centerX + diameter / 2,
                centerY + diameter / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rect != null) {
            paint.setColor(bGColor);
            canvas.drawCircle(centerX, centerY, diameter / 2, paint);
            paint.setColor(mainColor);
            // Starting at -90 degrees puts the wedge's first edge at 12 o'clock. Passing useCenter
            // as true closes the wedge through the centre into a pie slice.
            canvas.drawArc(rect, -90, scale, true, paint);
        }
    }
}
