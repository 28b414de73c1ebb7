/*
 * An AppCompat button that applies the font named by the MyTextView styleable's customFont
 * attribute through FontHelper. Only the constructors that receive XML attributes apply it, so the
 * Context-only one keeps the default typeface.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.util.AttributeSet;

import com.sylator.khmersongpro.R;

public class MyButton extends android.support.v7.widget.AppCompatButton {
    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.applyCustomFont(this, context, attrs, R.styleable.MyTextView, R.styleable.MyTextView_customFont);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyCustomFont(this, context, attrs, R.styleable.MyTextView, R.styleable.MyTextView_customFont);
    }
}
