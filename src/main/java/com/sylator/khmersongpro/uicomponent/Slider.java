/*
 * A SeekBar fixed to the range 0–100 whose single listener hears only changes the user makes.
 * Progress set from code, including through setValue, is filtered out by the fromUser check, so it
 * never reaches the listener.
 */
package com.sylator.khmersongpro.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A 0-100 seek bar. Its listener is told the value each time the user moves it.
 */
public class Slider extends SeekBar {

    public interface OnValueChangedListener {
        void onSeekChanged(int progress);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    /**
     * Replaces any earlier seek bar listener; touch start and stop do nothing.
     */
    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onSeekChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
