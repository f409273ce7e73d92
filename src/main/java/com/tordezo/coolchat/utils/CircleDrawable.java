/*
 * Paints a bitmap clipped to a circle. A BitmapShader with CLAMP tiling supplies the paint's
 * pixels. Each bounds change rescales the shader's matrix to fit the bounds and recomputes the
 * radius as half the shorter side minus the margin. draw then fills one circle with that shader.
 * The intrinsic size is the bitmap's own size, so a host sizes the drawable to the image until it
 * sets bounds.
 */
package com.tordezo.coolchat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

class CircleDrawable extends Drawable {
    private String TAG = "CircleDrawable";
    private BitmapShader bitmapShader;
    private int margin = 0;
    private float radius;
    private int width;
    private Paint paint;
    /**
     * 原始图片
     */
    private Bitmap oBitmap;

    public CircleDrawable(Bitmap bitmap) {
        this(bitmap, 0);
    }

    public CircleDrawable(Bitmap bitmap, int margin) {
        this.margin = margin;
        // CLAMP repeats the bitmap's edge pixels wherever the circle extends past the scaled
        // image.
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        this.oBitmap = bitmap;
        // A new Drawable has empty bounds, so width is 0 here; it gets a real value only when
        // onBoundsChange runs computerRadius.
        width = getBounds().width() > getBounds().height() ? getBounds().height() : getBounds().width();
        LogUtil.d(TAG, "CircleDrawable:" + getMinimumWidth() + "," + getMinimumHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        return oBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return oBitmap.getHeight();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        LogUtil.d(TAG, "onBoundsChange");
        super.onBoundsChange(bounds);
        // Both steps read the new bounds independently; the shader scale and the radius must be
        // refreshed together, or draw mixes old and new sizes.
        computerBitmapShaderSize();
        computerRadius();
    }

    private void computerRadius() {
        Rect rect = getBounds();
        if (rect != null) {
            width = rect.width() > rect.height() ? rect.height() : rect.width();
            // Float division keeps half pixels; bounds 200x120 with margin 10 give width 120 and
            // radius 60 - 10 = 50, and a shorter side of 121 gives 50.5.
            radius = rect.width() > rect.height() ? rect.height() / 2.0F - margin : rect.width() / 2.0F - margin;
            LogUtil.d(TAG, "computerRadius-->" + "width:" + rect.width() + "height+" + rect.height() + "radius:" + radius);
        }
    }

    private void computerBitmapShaderSize() {
        Rect rect = getBounds();
        LogUtil.d(TAG, "computerBitmapShaderSize-->" + "width:" + rect.width() + "height+" + rect.height());
        if (rect != null) {
            Matrix matrix = new Matrix();
            float sx = ((float) rect.width()) / oBitmap.getWidth();
            float sy = ((float) rect.height()) / oBitmap.getHeight();
            LogUtil.d(TAG, "computerBitmapShaderSize-->" + "width:" + rect.width() + "height+" + rect.height() + "width:" + oBitmap.getWidth() + "height+" + oBitmap.getHeight());
            // Taking the smaller ratio keeps the aspect ratio: a 400x200 bitmap in 100x100 bounds
            // gives sx 0.25 and sy 0.5, so scale 0.25 yields a 100x50 image, and clamped edges
            // fill the rest.
            sx = sy = Math.min(sx, sy);
            matrix.postScale(sx, sy);
            LogUtil.d(TAG, "computerBitmapShaderSize-->" + "width:" + rect.width() + "height+" + rect.height() + "scale:" + sx);
            bitmapShader.setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        LogUtil.d(TAG, "canvas:" + canvas.getWidth() + "," + canvas.getHeight() + "," + canvas.toString());
        LogUtil.d(TAG, "width:" + rect.width() + ",height:" + rect.height() + ",radius:" + radius + ",paintColor:" + paint.getColor() + ",alpha:" + paint.getAlpha());
        // The centre comes from the shorter side with integer division, measured from the canvas
        // origin rather than bounds.left/top; bounds 200x120 put it at (60,60).
        canvas.drawCircle(width / 2, width / 2, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        LogUtil.d(TAG, "setAlpha:" + alpha);
        // Alpha goes on the paint, so it fades the shader's pixels as they are drawn.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        LogUtil.d(TAG, "setColorFilter:" + cf);
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        LogUtil.d(TAG, "onBoundsChange");
        // The area outside the circle is left transparent, so the drawable can never be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
