/*
 * Sets the window's status bar colour only after tinting has been enabled and only on Lollipop or
 * later, where Window.setStatusBarColor exists; otherwise setTintColor does nothing.
 */
package com.sylator.khmersongpro.utility;

import android.app.Activity;
import android.os.Build;

/**
 * Colours the activity's status bar once tinting is enabled.
 */
public class StatusBarTintHelper {
    private final Activity activity;
    private boolean tintEnabled;

    public StatusBarTintHelper(Activity activity) {
        this.activity = activity;
    }

    public void setTintEnabled(boolean enabled) {
        tintEnabled = enabled;
    }

    public void setTintColor(int color) {
        if (tintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
