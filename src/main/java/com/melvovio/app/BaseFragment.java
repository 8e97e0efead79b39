package com.melvovio.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens.
 */
public class BaseFragment extends Fragment {

    /**
     * Sets the result of the hosting activity.
     */
    public void setResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }
}
