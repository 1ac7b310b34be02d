/*
 * A Glide transformation that tiles a diagonal text watermark over a mutable copy of the bitmap.
 * newPaint takes the text size, colour and alpha from the Content object. Tiles repeat in a grid
 * sized from the measured text width, with one extra row and column so the edges are covered.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zalrevio.libmediapreviewer.MediaOptions;

import java.security.MessageDigest;

public class WatermarkTransformation extends BitmapTransformation {
    private static final byte[] ID_BYTES = "MediaPreviewer.WatermarkTransformation".getBytes(CHARSET);
    private final Context context;
    private final MediaOptions.TextProperty.Content content;

    public WatermarkTransformation(Context context, MediaOptions.TextProperty.Content content) {
        this.context = context;
        this.content = content;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // copy(..., true) gives a mutable bitmap so the Canvas can draw without touching the
        // source; a null config falls back to ARGB_8888.
        Bitmap bitmap = toTransform.copy((toTransform.getConfig() == null) ? Bitmap.Config.ARGB_8888 : toTransform.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = newPaint();
        double width = paint.measureText(content.getText(), 0, content.getText().length());
        // Cell size is the text length projected at 30° plus 50 px. For 200 px of text that gives
        // 223.2 × 150. A 1000×600 bitmap then gets i = 1..6 and j = 1..5.
        float textWidth = (float) (width * Math.cos(Math.toRadians(30)) + 50);
        float textHeight = (float) (width * Math.sin(Math.toRadians(30)) + 50);
        for (int j = 1; j < bitmap.getHeight() / textHeight + 2; j++) {
            for (int i = 1; i < bitmap.getWidth() / textWidth + 2; i++) {
                Path path = new Path();
                // Each path runs from the bottom-left to the top-right corner of its cell; the
                // text is drawn 40 px along the path and 40 px off it.
                path.moveTo((i - 1) * textWidth, j * textHeight);
                path.lineTo(i * textWidth, (j - 1) * textHeight);
                canvas.drawTextOnPath(content.getText(), path, 40, 40, paint);
            }
        }

        return bitmap;
    }

    private Paint newPaint(){
        Paint paint = new Paint();
        paint.setTextSize(sp2px(content.getSize()));
        try {
            // Any parse failure, such as an unknown colour string or null, falls back to white.
            paint.setColor(Color.parseColor(content.getColor()));
        } catch (Exception e) {
            paint.setColor(Color.WHITE);
        }
        // This comes after setColor because setColor also replaces the alpha; alpha 0.5 gives 127.
        paint.setAlpha((int) (255 * content.getAlpha()));
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        return paint;
    }

    public int sp2px(float spVal) {
        // Uses the system display metrics rather than the context's and truncates, so 14 sp at
        // scale 3 gives 42 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, displayMetrics()));
    }

    public DisplayMetrics displayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The disk cache key is the fixed ID_BYTES string only.
        messageDigest.update(ID_BYTES);
    }
}
