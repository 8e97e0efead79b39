/*
 * TextView subclass adding no behaviour; its two constructors allow creating it in code or
 * inflating it from layout XML.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class LoopdTextView extends TextView {

    public LoopdTextView(Context context) {
        super(context);
    }

    public LoopdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
