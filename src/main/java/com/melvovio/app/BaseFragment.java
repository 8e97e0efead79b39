package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens.
 */
public class BaseFragment extends Fragment {

    /**
     * Sets the result of the hosting activity.
     */
    public void setResult(int resultCode, Intent data) {
        // A detached fragment has no activity; the result is then dropped.
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    /**
     * Sets the screen up from its arguments; whoever builds the fragment calls it once the
     * arguments are set. A screen with arguments overrides it; this base has none to read.
     */
    public void initialize() {
    }

    /**
     * A fragment the system rebuilds from saved state has not been through its builder, so it is
     * set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation, whoever set the arguments does the setup; calling it here too would
        // set the screen up twice.
        if (savedInstanceState != null) {
            initialize();
        }
    }
}
