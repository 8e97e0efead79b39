package com.melvovio.app;

import android.os.Bundle;
import android.widget.TextView;

import java.util.TreeSet;

/**
 * A screen that only shows what it was opened with: its name and its extras. The screens startup
 * opens whose content is not part of this code (sign-in, account activation, the Loopd screens)
 * are such screens.
 */
public class ExtrasActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder shown = new StringBuilder(getClass().getSimpleName());
        Bundle extras = getIntent().getExtras();
        // An intent opened without extras shows only the class name.
        if (extras != null) {
            // Keys are sorted so the listing reads the same on every launch.
            for (String key : new TreeSet<>(extras.keySet())) {
                shown.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        TextView text = new TextView(this);
        // 16dp in pixels: at density 2.0, 16 × 2 = 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(shown);
        setContentView(text);
    }
}
