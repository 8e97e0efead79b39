/*
 * Declares the account-activation screen, which shows the extras it was opened with. createIntent
 * fills those extras.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.ExtrasActivity;

/**
 * Activates the user's account for an event, or recovers its password.
 */
public class ActivateAccountActivity extends ExtrasActivity {

    /**
     * Puts the four values as extras under "eventid", "homebutton", "passwordRecovery" and
     * "isPincode", all of which ExtrasActivity lists on screen.
     */
    public static Intent createIntent(Context context, String eventId, boolean homeButton, boolean isPasswordRecovery, boolean isPincode) {
        return new Intent(context, ActivateAccountActivity.class)
                .putExtra("eventid", eventId)
                .putExtra("homebutton", homeButton)
                .putExtra("passwordRecovery", isPasswordRecovery)
                .putExtra("isPincode", isPincode);
    }
}
