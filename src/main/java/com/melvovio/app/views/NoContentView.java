package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The placeholder a list screen shows when it has nothing to show; what it says is the views put
 * inside it.
 */
public class NoContentView extends FrameLayout {

    public NoContentView(Context context) {
        super(context);
    }

    public NoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
