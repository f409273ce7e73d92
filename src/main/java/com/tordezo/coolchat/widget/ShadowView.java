/*
 * Paints a black vertical shadow by drawing one horizontal line per pixel row. The alpha changes
 * by a fixed step per row, scaled by the gap between the start and over percentages. By default
 * the top row is darkest, and reverseDraw makes the bottom darkest instead. All instances share
 * one static Paint, and its alpha is reset for every row.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tordezo.coolchat.R;

/**
 * 渐变阴影view
 */
public class ShadowView extends View {
    private static final Paint paint = new Paint();
    private boolean reverseDraw;
    private int startAlphaPercent = 15;
    private int overAlphaPercent = 0;

    static {
        paint.setColor(Color.BLACK);
    }

    public ShadowView(Context context) {
        this(context, null);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index into R.styleable.ShadowView, and both percentages are
        // clamped to 0-100.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
        reverseDraw = typedArray.getBoolean(0, false);
        startAlphaPercent = typedArray.getInt(3, 15);
        if (startAlphaPercent < 0) startAlphaPercent = 0;
        if (startAlphaPercent > 100) startAlphaPercent = 100;

        overAlphaPercent = typedArray.getInt(4, 0);
        if (overAlphaPercent < 0) overAlphaPercent = 0;
        if (overAlphaPercent > 100) overAlphaPercent = 100;

        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: height 100, start 15 and over 0 give a step of 0.3825 per row, so the top row
        // gets alpha 38 and the last row gets 0.
        float stepAlpha = 255 * (float) (startAlphaPercent - overAlphaPercent) / 100 / getHeight();
        if (stepAlpha == 0) stepAlpha = 1;
        int y = getHeight();
        for (int i = 0; i < y; i++) {
            if (reverseDraw) {
                paint.setAlpha((int) (i * stepAlpha));
            } else {
                paint.setAlpha((int) ((y - i) * stepAlpha));
            }
            canvas.drawLine(0, i, getWidth(), i, paint);
        }
    }
}
