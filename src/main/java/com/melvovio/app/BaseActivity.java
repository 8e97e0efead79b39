package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Hosts the fragment whose class is named by the "clazz" extra, with the intent's extras as its
 * arguments, under the "title" extra. An intent in the "forwardIntent" extra (a notification's)
 * names the screen instead: its extras are laid over the others.
 */
public class BaseActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // putExtras overwrites keys already present, so the notification's clazz and title win
        // over the launch's.
        Intent forward = getIntent().getParcelableExtra("forwardIntent");
        if (forward != null) {
            getIntent().putExtras(forward);
        }
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), arguments.getString("clazz"));
            fragment.setArguments(arguments);
            // commitNow, so the fragment exists before onCreate returns.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
    }

    /**
     * Results of screens opened from the activity (Navigator.openForResult) go on to its fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every attached fragment hears every result, so each must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        TCApplication.onActivityDetached();
        super.onPause();
    }
}
