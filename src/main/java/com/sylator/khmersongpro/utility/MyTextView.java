/*
 * An AppCompat text view whose XML-inflated constructors pass their attributes to FontHelper,
 * along with the MyTextView styleable and its customFont entry. Built from a Context alone, it
 * keeps the default typeface, since there are no attributes to read.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sylator.khmersongpro.R;

public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.applyCustomFont(this, context, attrs, R.styleable.MyTextView, R.styleable.MyTextView_customFont);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyCustomFont(this, context, attrs, R.styleable.MyTextView, R.styleable.MyTextView_customFont);
    }
}
