/*
 * Draws a bitmap through a clamped shader as a filled circle on a new square bitmap, so the view
 * shows a round crop of the photo's centre; BitmapObserver calls setBitmap through its handler.
 */
package de.dorrodex.android.phonetracks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a contact photo cropped to a circle.
 */
public class RoundImageView extends ImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Crops the centre square of the bitmap to a circle and shows it.
     */
    public void setBitmap(Bitmap bitmap) {
        // The square's side is the shorter edge, e.g. a 200x300 bitmap gives size 200.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the bitmap so its centre square starts at the origin: for 200x300 the offset is
        // (0, -50), cutting 50 px off the top and 50 off the bottom.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The circle has radius size/2 and is centred in the square; a new ARGB_8888 bitmap starts
        // transparent, so the corners stay see-through.
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        setImageBitmap(round);
    }
}
