/*
 * Builds a picture viewer in code. Each comma-separated url becomes an ImageView, and the
 * ImageViews are stacked in a vertical list inside a black ScrollView. A FrameLayout holds that
 * scroll view and, when asked for, a close button floating over it.
 */
package com.melvovio.app.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ImageLoader;

/**
 * Shows pictures full width on black: those of the "urls" extra (comma separated), with a close
 * button when "showClose" is set.
 */
public class Gallery extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout images = new LinearLayout(this);
        images.setOrientation(LinearLayout.VERTICAL);
        // Each piece is trimmed before it is loaded, so "a.jpg, b.jpg" gives the urls "a.jpg" and
        // "b.jpg". Pictures appear in the order the extra lists them.
        for (String url : getIntent().getStringExtra("urls").split(",")) {
            ImageView image = new ImageView(this);
            // The picture is full width with wrap-content height, so adjusting view bounds lets
            // each one take the height that keeps its aspect ratio.
            image.setAdjustViewBounds(true);
            images.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageLoader.load(image, url.trim(), 0, 0, android.R.color.transparent);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(images);

        // A FrameLayout draws its children in the order they are added. The close button, added
        // after the scroll view, is drawn above the pictures and stays in the top end corner while
        // they scroll.
        FrameLayout root = new FrameLayout(this);
        root.addView(scroll);
        if (getIntent().getBooleanExtra("showClose", false)) {
            ImageButton close = new ImageButton(this);
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setBackgroundColor(Color.TRANSPARENT);
            // Closing only finishes the activity and sets no result.
            close.setOnClickListener(v -> finish());
            root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        }
        setContentView(root);
    }
}
