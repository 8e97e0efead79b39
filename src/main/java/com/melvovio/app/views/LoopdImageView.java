/*
 * ImageView subclass adding no behaviour; its two constructors allow creating it in code or
 * inflating it from layout XML.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's image view.
 */
public class LoopdImageView extends ImageView {

    public LoopdImageView(Context context) {
        super(context);
    }

    public LoopdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
