/*
 * Cuts bitmaps into circles. The image is first cropped to a square. A filled circle is then drawn
 * on a transparent ARGB_8888 canvas, and the square is composited over it with SRC_IN, so only
 * pixels inside the circle survive. One square crop keeps the right or top part; the other keeps
 * the centre.
 */
package com.tordezo.coolchat.utils.choosepicture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class CircleBitmap {
    public Bitmap getCircleBitmap(Bitmap bitmap,float circleRadius) {
        //裁剪为正方形
        Bitmap bitmapSquare = getSquareBitmap(bitmap);

        Bitmap output = Bitmap.createBitmap(bitmapSquare.getWidth(), bitmapSquare.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this colour's opaque alpha matters; SRC_IN replaces its RGB with the bitmap's
        // pixels.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapSquare.getWidth(), bitmapSquare.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        int x = bitmapSquare.getHeight();
        // circleRadius is a divisor: for a 100-pixel square, 2 gives radius 50 and touches the
        // edges, while 4 gives radius 25.
        canvas.drawCircle(x / 2, x / 2, x / circleRadius, paint);
        // SRC_IN keeps bitmap pixels only where the circle already covers the canvas; everything
        // else stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapSquare, rect, rect, paint);

        return output;
    }

    public Bitmap getSquareBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w >= h) {
            // Keeps the rightmost h columns; a 300x200 bitmap is cut from x=100 with width 200,
            // and a square bitmap is cut whole.
            bitmap = Bitmap.createBitmap(bitmap, w - h, 0, w - (w - h), h);
        } else {
            // When the bitmap is taller than wide, it keeps the top w rows.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, w);
        }
        return bitmap;
    }

    /**
     * Centre crop; the second argument plays no part in the result.
     */
    public Bitmap getSquareBitmap(Bitmap bitmap,int CropType) {

        int w = bitmap.getWidth();

        int h = bitmap.getHeight();
        if (w >= h) {
            int k =w-h;
            // For 300x200, k=100 cuts from x=50 with width 200; for 301x200, k=101 cuts from x=50,
            // leaving 51 columns on the right.
            bitmap = Bitmap.createBitmap(bitmap,k/2, 0, w - k, h);
        } else {
            int k =h-w;
            // For 200x301, k=101 cuts from y=50 with height 200.
            bitmap = Bitmap.createBitmap(bitmap, 0, k/2, w,h-k);

        }
        return bitmap;
    }

}
