/*
 * A RelativeLayout that paints its background from its enabled state and keeps requesting redraws
 * while a view animation runs. The animation callbacks set the animating flag that onDraw reads.
 */
package com.sylator.khmersongpro.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TintedRelativeLayout extends RelativeLayout {

    final int disabledColor = Color.parseColor("#E2E2E2");
    int enabledColor;
    public boolean checked = false;
    boolean animating = false;

    public TintedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is what is called to enable or disable the view
     *
     * @param enabled Whether the view should be enbaled or not
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // enabledColor is package-visible and defaults to 0, which is fully transparent until
            // something assigns it.
            setBackgroundColor(enabledColor);
        } else {
            setBackgroundColor(disabledColor);
        }
        invalidate();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Invalidating from onDraw schedules the next frame, so redraws repeat until
        // onAnimationEnd clears the flag.
        if (animating)
            invalidate();
    }
}
