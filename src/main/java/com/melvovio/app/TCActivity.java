package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class TCActivity extends AppCompatActivity {

    /**
     * Data the user has entered and not yet sent; while it holds anything, stored data is not
     * cleaned.
     */
    public static Bundle pendingData;

    /**
     * The action bar, which shows the title.
     */
    public View getTitleView() {
        // Null when this activity shows no support action bar.
        return findViewById(androidx.appcompat.R.id.action_bar);
    }
}
