package com.melvovio.app.views;

import android.content.Context;
import android.widget.TextView;

/**
 * One row of a screen's list of actions: an icon and a label, tapped as a whole.
 */
public class Cell extends TextView {

    /**
     * Only the code constructor exists, so this view can't be inflated from XML.
     */
    public Cell(Context context) {
        super(context);
    }
}
