package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseActivity;

/**
 * Opens the app's screens: each type is a fragment hosted by {@link BaseActivity}, which gets the
 * caller's extras as its arguments.
 */
public class Navigator {

    /**
     * fragmentFor maps these numbers to fragments; any other number opens a conversation.
     */
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_LAUNCHER = 2;
    public static final int TYPE_CONVERSATION = 3;

    /** The fragment that shows a session (argument "id"). */
    public static final String sessionClazz = ProgramActivities.SessionDetail.class.getName();

    /**
     * A screen to open, as a deep link resolves it.
     */
    public static class Result {
        public Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }
    }

    /**
     * The class name of the fragment that shows a screen of the type.
     */
    public static String fragmentFor(int type) {
        switch (type) {
            case TYPE_CHAT:
                return "com.melvovio.app.modules.chat.ChatFragment";
            case TYPE_LAUNCHER:
                return "com.melvovio.app.modules.tabs.TabsFragment";
            // TYPE_CONVERSATION and every unknown type end up here.
            default:
                return "com.melvovio.app.modules.chat.ConversationFragment";
        }
    }

    public static Intent createIntent(Activity activity, Intent extras, int type, String title) {
        // The caller's extras go in first, so any "clazz" or "title" among them is overwritten.
        return new Intent(activity, BaseActivity.class).putExtras(extras)
                .putExtra("clazz", fragmentFor(type)).putExtra("title", title);
    }

    public static void open(Activity activity, Intent extras, int type, String title) {
        activity.startActivity(createIntent(activity, extras, type, title));
    }

    public static void openForResult(Activity activity, Intent extras, int type, String title, int requestCode) {
        activity.startActivityForResult(createIntent(activity, extras, type, title), requestCode);
    }

    /**
     * Leaves the fragment's screen: back to the previous fragment, else the activity finishes.
     */
    public static void goBack(Fragment fragment) {
        // Only the parent manager's back stack counts; the fragment's own child stack is not
        // consulted.
        if (fragment.getParentFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getParentFragmentManager().popBackStack();
        } else if (fragment.getActivity() != null) {
            // A detached fragment has no activity, and then nothing happens.
            fragment.getActivity().finish();
        }
    }

    public static void close(Fragment fragment) {
        goBack(fragment);
    }
}
