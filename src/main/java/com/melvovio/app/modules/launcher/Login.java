package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.ExtrasActivity;

/**
 * The app's own sign-in screen, for apps without an identity provider.
 */
public class Login extends ExtrasActivity {

    /**
     * Takes no extras, so the screen shows only its name.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Login.class);
    }
}
