package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Resolves "loopdevents://" links: the host names the screen (chat, launcher, conversation), the
 * query parameters are its extras, "title" its title. Example: loopdevents://conversation?id=7
 */
public class DeepLinkResolver {

    /**
     * The screen the link opens, or null when the link names no screen.
     */
    public static Navigator.Result resolve(Activity activity, String link) {
        Uri uri = Uri.parse(link);
        int type;
        // Only the host decides the screen, compared exactly and case-sensitively; the scheme is
        // not compared.
        if ("chat".equals(uri.getHost())) {
            type = Navigator.TYPE_CHAT;
        } else if ("launcher".equals(uri.getHost())) {
            type = Navigator.TYPE_LAUNCHER;
        } else if ("conversation".equals(uri.getHost())) {
            type = Navigator.TYPE_CONVERSATION;
        } else {
            return null;
        }
        Intent extras = new Intent();
        for (String name : uri.getQueryParameterNames()) {
            // Values arrive decoded; for a repeated name only its first value is kept.
            extras.putExtra(name, uri.getQueryParameter(name));
        }
        // "title" is passed as the title and also stays among the extras.
        return new Navigator.Result(Navigator.createIntent(activity, extras, type, uri.getQueryParameter("title")));
    }
}
