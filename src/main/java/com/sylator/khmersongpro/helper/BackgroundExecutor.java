/*
 * Runs queued tasks one at a time on a single worker thread shared by the whole process. It also
 * holds the small helpers that the player screens share. Tasks passed to execute run in the order
 * they were submitted and never in parallel, so one slow task delays every task behind it.
 * applyTheme only takes effect if it is called before the activity inflates its views.
 */
package com.sylator.khmersongpro.helper;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.ImageView;

import com.sylator.khmersongpro.R;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for small tasks, and the helpers the player screens share: the ten
 * themes, the tint of toggled buttons and the m:ss duration text.
 */
public class BackgroundExecutor {
    /**
     * The class never shuts this thread down, so it lives as long as the process.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final int[] themes = {
            R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4, R.style.AppTheme5,
            R.style.AppTheme6, R.style.AppTheme7, R.style.AppTheme8, R.style.AppTheme9, R.style.AppTheme10
    };

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Theme ids 1 to 10 pick one of the ten themes; any other id keeps the manifest's theme.
     */
    public static void applyTheme(Activity activity, int themeId) {
        // Ids are 1-based: id 3 picks themes[2], which is AppTheme3, while 0 or 11 leave the
        // current theme as it is.
        if (themeId >= 1 && themeId <= themes.length) {
            activity.setTheme(themes[themeId - 1]);
        }
    }

    /**
     * A selected toggle takes the theme's accent colour, an unselected one the plain text colour.
     */
    public static void setSelectedTint(Context context, ImageView view, boolean selected) {
        if (selected) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            view.setColorFilter(typedValue.data);
        } else {
            view.setColorFilter(ContextCompat.getColor(context, R.color.md_text));
        }
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 245000 gives "4:05".
     */
    public static String formatDuration(long millis) {
        // Integer division drops the leftover milliseconds, so 59999 gives "0:59".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
