/*
 * Draws a circular avatar: first a white disc that fills the whole output, then the source painted
 * as a shader onto a smaller disc with the same center.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class XDImageHelper {

    /**
     * The bitmap cut to a circle inside a white ring of borderWidth pixels; null stays null.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int outer = size + borderWidth * 2;
        Bitmap output = Bitmap.createBitmap(outer, outer, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(outer / 2f, outer / 2f, outer / 2f, paint);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Centers the square crop on the source. Example: a 100x60 bitmap with border 4 gives size
        // 60 and output 68, and the shader shifts by 4-20 = -16 horizontally and by 4 vertically.
        // The middle 60x60 then lands inside the ring.
        matrix.setTranslate(borderWidth - (bitmap.getWidth() - size) / 2f, borderWidth - (bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(outer / 2f, outer / 2f, size / 2f, paint);
        return output;
    }
}
