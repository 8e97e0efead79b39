/*
 * Robolectric test of the chat list's empty state. It stores a localization row and a conversation
 * through TestApp.row and selects event 100. It then opens two chat screens in BaseActivity
 * through Navigator intents and checks the noContent placeholder and the RecyclerView's item
 * count.
 */
package com.melvovio.app;

import static com.melvovio.app.TestApp.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.chat.ChatFragment;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkeventsmysg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerContentFragmentTest {

    /**
     * JUnit makes a new instance per test, so each test starts from a freshly reset app.
     */
    private final TCApplication app = TestApp.reset();

    @Test
    public void theEventsChatShowsTheNoContentViewOnlyWhileItHasNoConversations() {
        assertNull(new ChatFragment().getRecyclerView());
        row("localization", "key", "messaging_label_empty_inbox_text", "value", "No messages");
        // Loaded after the row is stored so the empty-inbox text can be found.
        LocalizationUtils.load();
        EventManager.getInstance().selectEvent(app, "100");
        row("conversation", "id", "41", "eventid", "100", "title", "Volunteers");

        BaseActivity listed = chat(new Intent());
        assertEquals(View.GONE, listed.findViewById(R.id.noContent).getVisibility());
        assertEquals(1, ((RecyclerView) listed.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Event 200 has no stored conversation, so the placeholder shows with the localized text.
        BaseActivity empty = chat(new Intent().putExtra("eventid", "200"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noContent).getVisibility());
        assertEquals("No messages", ((TextView) empty.findViewById(R.id.no_content_text)).getText().toString());
    }

    private BaseActivity chat(Intent extras) {
        // A throwaway set-up Activity supplies the context Navigator.createIntent needs.
        return Robolectric.buildActivity(BaseActivity.class,
                Navigator.createIntent(Robolectric.buildActivity(Activity.class).setup().get(), extras, Navigator.TYPE_CHAT, "Chat")).setup().get();
    }
}
