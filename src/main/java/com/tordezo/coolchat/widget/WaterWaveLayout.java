/*
 * Draws expanding ripple rings from the centre of a FrameLayout. startNew queues a Wave that
 * captures the current centre and radius limit. onDraw draws every queued wave, drops a finished
 * one, and requests another frame while any wave remains, so the animation runs only while waves
 * exist. Each Wave times itself from its first draw and fades near the centre and the edge through
 * cAlpha.
 */
package com.tordezo.coolchat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 点击时的水波纹效果
 */
public class WaterWaveLayout extends FrameLayout {
    private int maxR;
    private int cx;
    private int cy;
    private Paint paint;
    private ArrayList<Wave> waves = new ArrayList<>();
    private int rippleColor = Color.BLACK;
    private float dp;

    public WaterWaveLayout(Context context) {
        super(context);
        init(context, null);
    }

    public WaterWaveLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWaveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        dp = context.getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * dp);
        paint.setColor(rippleColor);
        // A FrameLayout skips onDraw by default; this turns drawing on so the waves appear.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2;
        cy = h / 2;
        maxR = (w > h ? h : w) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!waves.isEmpty()) {
            Wave finished = null;
            for (Wave wave : waves) {
                wave.draw(canvas);
                if (wave.isFinished()) finished = wave;
            }
            // At most one finished wave is removed per frame. The removal happens after the loop,
            // so the list is not changed during iteration.
            if (finished != null) waves.remove(finished);
            postInvalidate();
        }
    }

    public void startNew(int delayed) {
        // The argument becomes the wave's starting progress in pixels. A wave created before the
        // first size change gets a zero centre and a zero radius.
        Wave wave = new Wave(paint, cx, cy, maxR, delayed, dp, dp * 0.7f);
        wave.setInterpolator(new DecelerateInterpolator());
        waves.add(wave);
        postInvalidate();
    }

    // Fades the ring out near the center and near the outer edge
    static float cAlpha(int maxR, int progress, float dp) {
        float fadeRange = 16 * dp;
        float b = 1;
        // Example with dp 2: the fade range is 32 px. For maxR 100, progress 80 gives 20/32 =
        // 0.625, progress 10 gives 1 - 10/32 ≈ 0.69, and anything in between stays 1.
        if ((maxR - progress) <= fadeRange) {
            b = (maxR - progress) / fadeRange;
        } else if (progress <= fadeRange) {
            b = 1 - progress / fadeRange;
        }
        return b;
    }

    static class Wave {
        private float progress = 0;
        private Paint paint;
        private int cx;
        private int cy;
        private int maxR;
        private float startP;
        private int rippleAlpha = 50;
        private long startTime = -1;
        private float speed;
        private Interpolator interpolator;
        private float dp;

        public Wave(Paint paint, int cx, int cy, int maxR, int startProgress, float dp, float speed) {
            this.paint = paint;
            this.cx = cx;
            this.cy = cy;
            this.maxR = maxR;
            this.startP = startProgress;
            this.speed = speed;
            this.dp = dp;
        }

        public void draw(Canvas canvas) {
            if (progress > maxR) return;
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            float r = 1;
            if (interpolator != null) {
                // The decelerating curve scales the raw progress, so the drawn radius is progress
                // times the eased fraction of maxR.
                r = interpolator.getInterpolation(progress / (float) maxR);
            }
            float a = cAlpha(maxR, (int) (progress * r), dp);


            // This draws six concentric rings 3 px apart, with base alpha stepping 50, 40 ... 0
            // before the fade factor is applied.
            for (int i = 0; i <= 5; i++) {
                paint.setAlpha((int) ((rippleAlpha - i * 10) * a));
                canvas.drawCircle(cx, cy, progress * r - i * 3, paint);
            }
            // Elapsed time is divided by 16 in whole numbers, so progress rises in steps every 16
            // ms. With dp 2 the speed is 1.4, giving 14 px after 160 ms.
            progress = startP + (System.currentTimeMillis() - startTime) / 16 * speed;
        }

        public boolean isFinished() {
            return progress < 0 || progress >= maxR;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
