/*
 * Draws two filled shapes that morph with a progress value from 0 to 1: two upright bars side by
 * side at 0, and one triangle turned a quarter turn with its tip to the right at 1. onBoundsChange
 * derives every size from the bounds. draw rebuilds both paths from those sizes and the current
 * progress on each frame. setProgress stores the value and triggers a redraw.
 */
package com.sylator.khmersongpro.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

public class MenuArrowDrawable extends Drawable {
    /**
     * Routes the Property API to the private getter and setter, so each set through it also
     * invalidates the drawable.
     */
    private static final Property<MenuArrowDrawable, Float> PROGRESS_PROPERTY =
            new Property<MenuArrowDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(MenuArrowDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(MenuArrowDrawable object, Float value) {
                    object.setProgress(value);
                }
            };

    private final Path leftPath = new Path();
    private final Path rightPath = new Path();
    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();

    private float height;
    private float gap;
    private float arrowHeight;
    private boolean reversed;
    private float startOffset;
    private float progress;
    private float width;


    public MenuArrowDrawable(Context context) {
        context.getResources();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        width = this.bounds.width();
        height = this.bounds.height();
        // Example: 48 by 48 bounds give gap 6, arrowHeight 19.2 and startOffset 6. Until bounds
        // are set, every size is 0.
        gap = this.width / 8;
        arrowHeight = this.height * 0.4f;
        startOffset = gap;
    }

    @Override
    public void draw(Canvas canvas) {
        leftPath.rewind();
        rightPath.rewind();

        // With those sizes at progress 0, val 6 and arrowGap 6 give two 6-wide bars at x 0..6 and
        // 12..18. At progress 1, val is 0 and arrowGap, bottomVal and topVal are all 9.6, making
        // two halves of one triangle 19.2 wide.
        float val = lerp(startOffset, 0, progress);
        float arrowGap = lerp(gap, arrowHeight / 2, progress);
        float bottomVal = lerp(0, arrowGap, progress);
        float topVal = lerp(arrowGap * 2 + val, arrowGap + val, progress);

        leftPath.moveTo(0, 0);
        leftPath.lineTo(bottomVal, -arrowHeight);
        leftPath.lineTo(arrowGap, -arrowHeight);
        leftPath.lineTo(arrowGap, 0);
        leftPath.close();

        rightPath.moveTo(arrowGap + val, 0);
        rightPath.lineTo(arrowGap + val, -arrowHeight);
        rightPath.lineTo(topVal, -arrowHeight);
        rightPath.lineTo(arrowGap * 2 + val, 0);
        rightPath.close();

        canvas.save();

        // Order matters here. First comes a screen-space nudge of up to arrowHeight/8, then a
        // rotation about the centre, then a shift that centres the shape's width and pulls its
        // upward-drawn paths down by half their height.
        canvas.translate(lerp(0, arrowHeight / 8, progress), 0);

        // Unreversed, the angle runs from 0 to 90 degrees. Reversed, it runs from 180 to 90, so
        // both end at a quarter turn but turn opposite ways.
        float rotation = reversed ? (1 - progress) : progress;
        canvas.rotate(lerp(reversed ? 90 : 0, (reversed ? 90 : 0) + 90, rotation), width / 2, height / 2);
        canvas.translate(width / 2 - (val + arrowGap * 2) / 2, height / 2 + arrowHeight / 2);

        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);
        canvas.restore();

    }


    private void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    private float getProgress() {
        return progress;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

}
