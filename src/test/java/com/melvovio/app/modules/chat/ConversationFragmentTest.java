/*
 * Drives ConversationFragment inside BaseActivity against a BackendServer and the app's database.
 * It covers message order and view types, read marking, live arrivals, empty and read-only states,
 * sending text and pictures, attachment launchers, mute and leaving. setUp selects event 100 and
 * seeds messaging settings, one registrant, two localized strings and conversation 41. It then
 * reloads localization and starts the server; stop clears ApiRequest.baseUrl and stops it. open
 * builds the conversation screen through Navigator and sizes its list so RecyclerView binds
 * children. The row helpers insert fixed defaults that extra column/value pairs override.
 */
package com.melvovio.app.modules.chat;

import static com.melvovio.app.TestApp.row;
import static com.melvovio.app.TestApp.values;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.JsonObject;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.AnalyticsTracker.Db;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.messaging.PubNubStatusListener;
import com.melvovio.mkeventsmysg.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {

    private final TCApplication app = TestApp.reset();
    /**
     * Messages whose senderid equals this device id are the user's own.
     */
    private final String me = DeviceInfo.getDeviceId(app);
    private BackendServer server;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        EventManager.getInstance().selectEvent(app, "100");
        row("messagingsettings", "eventid", "100", "pubnubsubscribekey", "sub", "pubnubpublishkey", "pub");
        row("registrant", "id", "r1", "firstname", "Ann", "name", "Lee");
        row("localization", "key", "inbox_label_unmute", "value", "Unmute");
        row("localization", "key", "messaging_label_empty_inbox_text", "value", "No messages");
        // Reloads after the new localization rows are in place; reset loaded localization before
        // they existed.
        LocalizationUtils.load();
        conversation("41");
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        // Cleared so later tests do not send requests to a stopped server.
        ApiRequest.baseUrl = null;
        server.stop();
    }

    @Test
    public void showsTheMessagesInTimeOrderMarksThemReadAndReloadsOnArrival() {
        // By timestamp the order is Hello (3000), Hi (20000), then m3 (100000). Only m3 is stored
        // unread.
        message("Hi", "41", me, "20000", "1");
        message("Hello", "41", "r1", "3000", "1");
        message("m3", "41", "r1", "100000", "0", "imageurl", "/none.png");
        RecyclerView list = open("41");
        // Four entries for three messages: an extra 10 sits just before m3, the first unread
        // message.
        assertEquals(asList(6, 0, 10, 7), types(list));
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.sender)).getText().toString());
        // Opening marks every message read and sets the conversation's unreadcount to "0".
        assertEquals(0, Db.count("conversationmessage", "read", "0"));
        assertEquals("0", Db.queryRow("conversation", "id", "41").getString("unreadcount"));

        // An arrival for conversation 42 leaves this list unchanged.
        arrive("m4", "42");
        assertEquals(asList(6, 0, 10, 7), types(list));
        // An arrival in 41 reloads the list. The 10 entry is gone because all messages are now
        // read, and m5, with the latest timestamp, is last.
        arrive("m5", "41");
        assertEquals(asList(6, 0, 7, 6), types(list));

        // Back from another screen, the conversation shows its list again.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After the replace is pushed and popped, the same RecyclerView instance is back in the
        // activity.
        assertSame(list, activity.findViewById(R.id.messages));
    }

    @Test
    public void emptyPublicNoReplyAndChatlessConversationsShowTheirState() {
        // A public conversation with no messages shows the localized empty text and a disabled
        // input.
        conversation("43", "public", "1");
        open("43");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_content).getVisibility());
        assertEquals("No messages", ((TextView) activity.findViewById(R.id.no_content_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.editText).isEnabled());

        conversation("44", "allowreply", "0");
        open("44");
        assertEquals(View.GONE, activity.findViewById(R.id.message_controls).getVisibility());
        // A null where clause updates every messagingsettings row. This hides the controls even
        // for 41, which uses only default columns.
        Db.update("messagingsettings", values("enablechat", "0"), null);
        open("41");
        assertEquals(View.GONE, activity.findViewById(R.id.message_controls).getVisibility());
    }

    @Test
    public void sendsTextAndUploadedPicturesAndKeepsTheTextWhenTheUploadFails() throws Exception {
        RecyclerView list = open("41");
        EditText input = activity.findViewById(R.id.editText);
        input.setText("Hello there");
        activity.findViewById(R.id.iv_send).performClick();
        // The input clears at once, but the list adapter is set later, which is why the next line
        // waits.
        assertEquals("", input.getText().toString());
        TestApp.waitFor(() -> list.getAdapter() != null);
        assertEquals(asList(0), types(list));
        assertEquals(me, Db.queryRow("conversationmessage", "messagebody", "Hello there").getString("senderid"));

        // pickPicture taps send while the input is empty, and that tap opens the picture picker.
        pickPicture();
        input.setText("Look");
        activity.findViewById(R.id.iv_send).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The stored image URL is the server's base URL plus the uploaded file's path.
        assertEquals(server.baseUrl() + "uploads/1.jpg", Db.queryRow("conversationmessage", "messagebody", "Look").getString("imageurl"));
        assertEquals(View.GONE, activity.findViewById(R.id.img_preview).getVisibility());

        // When the upload handler throws, its message is expected in a toast, the typed text stays
        // in the input, and no row is added, so the count stays at 2.
        server.handle("image/upload", params -> {
            throw new IllegalArgumentException("too large");
        });
        pickPicture();
        input.setText("Again");
        activity.findViewById(R.id.iv_send).performClick();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("too large"));
        assertEquals("Again", input.getText().toString());
        assertEquals(2, Db.count("conversationmessage"));

        // A picture that does not decode is no error.
        List<Throwable> errors = new ArrayList<>();
        // Collects RxJava errors that would otherwise go to the default handler, and runs io work
        // on the calling thread so onImageReady completes before the check.
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ((ConversationFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).onImageReady(new File("/none.png"), null);
        // A condition that is always true makes waitFor do a single main-looper idle.
        TestApp.waitFor(() -> true);
        // Restores the default RxJava hooks for later tests.
        RxJavaPlugins.reset();
        assertEquals(asList(), errors);
    }

    @Test
    public void menuLaunchersPicturesAndTitleOpenWhatTheyName() {
        row("launchers", "id", "5", "title", "Programme", "moduletypeid", "43");
        row("launchers", "id", "6", "title", "Chat", "moduletypeid", "107");
        // Launcher 99 does not exist, so the attach dialog lists two entries: Programme at
        // position 0 and Chat at position 1.
        for (String[] setting : new String[][]{{"chat_launcher_1", "5"}, {"chat_launcher_2", "99"}, {"chat_launcher_6", "6"}}) {
            row("featuresettings", "eventid", "100", "key", setting[0], "value", setting[1]);
        }
        RecyclerView list = open("41");
        // Menu item 1 sets muted to "1" and renames itself with the localized Unmute text.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("1", Db.queryRow("conversation", "id", "41").getString("muted"));
        assertEquals("Unmute", shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());

        Intent chat = launcher(1);
        // The chat launcher's intent carries launcher 6, the selected event 100 and the chat
        // fragment's class.
        assertEquals(asList("6", "100", Navigator.fragmentFor(Navigator.TYPE_CHAT)),
                asList(chat.getStringExtra("launcherid"), chat.getStringExtra("eventid"), chat.getStringExtra("clazz")));
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        conversation("42", "title", "Volunteers");
        // Conversation 47 belongs to event 200, so the chat list shows only 41 and 42, which is
        // two entries.
        conversation("47", "eventid", "200");
        BaseActivity eventChat = Robolectric.buildActivity(BaseActivity.class, chat).setup().get();
        RecyclerView conversations = eventChat.findViewById(R.id.recyclerView);
        // Laid out so the adapter's rows exist as children and can be read and clicked.
        conversations.layout(0, 0, 480, 800);
        assertEquals(2, conversations.getAdapter().getItemCount());
        assertEquals("Volunteers", ((TextView) conversations.getChildAt(1)).getText().toString());
        conversations.getChildAt(1).performClick();
        assertEquals("42", shadowOf(eventChat).getNextStartedActivity().getStringExtra("id"));
        Intent programme = launcher(0);
        assertEquals(Navigator.fragmentFor(Navigator.TYPE_LAUNCHER), programme.getStringExtra("clazz"));

        // A picture path returned by the Programme launcher adds one item to the list, and tapping
        // it opens Gallery with that path.
        shadowOf(activity).receiveResult(programme, Activity.RESULT_OK, new Intent().putExtra("path", "/none/p.png"));
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.getChildAt(0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("/none/p.png", gallery.getStringExtra("urls"));

        // Tapping the title starts a screen for this conversation's id.
        activity.getTitleView().performClick();
        assertEquals("41", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void viewTypesFollowSenderConversationKindAndContent() {
        // Each row holds sender, image URL and payload, and timestamps 0 to 5 keep the insertion
        // order. Only g5 is unread, so the 10 entry comes just before its 6.
        String[][] group = {{me, "", ""}, {me, "i", ""}, {me, "", "{}"}, {"r1", "", "{}"}, {"0", "", ""}, {"r1", "", ""}};
        for (int i = 0; i < group.length; i++) {
            message("g" + i, "41", group[i][0], "" + i, i < 5 ? "1" : "0", "imageurl", group[i][1], "messagepayload", group[i][2]);
        }
        assertEquals(asList(0, 1, 2, 8, 3, 10, 6), types(open("41")));

        // The same content kinds in a one-on-one conversation give different types. All rows are
        // read, so there is no extra entry.
        conversation("45", "one_on_one_registrant_id", "r1");
        String[][] oneOnOne = {{"", ""}, {"i", ""}, {"", "{}"}};
        for (int i = 0; i < oneOnOne.length; i++) {
            message("o" + i, "45", "r1", "" + i, "1", "imageurl", oneOnOne[i][0], "messagepayload", oneOnOne[i][1]);
        }
        assertEquals(asList(3, 4, 5), types(open("45")));

        conversation("46", "fromorganizer", "1");
        message("f", "46", "0", "1", "1", "imageurl", "i");
        assertEquals(asList(11), types(open("46")));
    }

    @Test
    public void leavingDeletesTheRowsOfTheEchoedConversationOnly() {
        // Conversation 41 comes from setUp. Each conversation gets one participant and one
        // message.
        conversation("42");
        conversation("49");
        for (String id : new String[]{"41", "42", "49"}) {
            row("conversationparticipant", "conversationid", id, "registrantid", "r1");
            message("m" + id, id, "r1", "1", "1");
        }
        open("49");
        shadowOf(activity).clickMenuItem(2);
        // Leaving 49 waits until the progress dialog closes. Its row stays, and the screen stays
        // open.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, Db.count("conversation", "id", "49"));
        assertFalse(activity.isFinishing());

        open("41");
        shadowOf(activity).clickMenuItem(2);
        TestApp.waitFor(activity::isFinishing);
        // Index 1 is the second leave request, the one sent for 41.
        assertEquals("100", server.requests("conversation/leave").get(1).get("eventid"));
        for (String[] table : new String[][]{{"conversation", "id"}, {"conversationparticipant", "conversationid"}, {"conversationmessage", "conversationid"}}) {
            // Leaving 41 removes its conversation, participant and message rows, while the rows
            // for 42 stay.
            assertEquals(0, Db.count(table[0], table[1], "41"));
            assertEquals(1, Db.count(table[0], table[1], "42"));
        }
    }

    /** Opens the conversation as the app does, and lays its list out. */
    private RecyclerView open(String id) {
        // Navigator.open only records the intent on the plain activity; that recorded intent then
        // builds the BaseActivity.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.open(from, new Intent().putExtra("id", id), Navigator.TYPE_CONVERSATION, "Chat");
        activity = Robolectric.buildActivity(BaseActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.messages);
        // Exact 480×4000 measure and layout give these short lists room for every row to bind as a
        // child, so getChildAt works.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps attach, picks the launcher at the position and returns the intent started for it. */
    private Intent launcher(int position) {
        activity.findViewById(R.id.iv_add_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // Each launcher is started for a result, so the intent is taken from that queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void pickPicture() throws Exception {
        activity.findViewById(R.id.iv_send).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(app.getCacheDir(), "photo.png");
        // A real 40×30 PNG in the cache directory, so the picked file decodes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestApp.waitFor(() -> activity.findViewById(R.id.img_preview).getVisibility() == View.VISIBLE);
    }

    private void arrive(String id, String conversationId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("conversationid", conversationId);
        message.addProperty("senderid", "r1");
        message.addProperty("timestamp", "200000");
        // Stores the message as an incoming chat message would be stored. Its timestamp 200000 is
        // later than every seeded one.
        PubNubStatusListener.store(app, message, "0");
        TestApp.waitFor(() -> true);
    }

    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    private static void conversation(String id, String... more) {
        // Defaults: event 100, title "Group <id>", channel "c<id>" and one unread message. Pairs
        // in more come later, so they replace defaults; for example, "eventid", "200" puts
        // conversation 47 in event 200.
        row("conversation", concat(more, "id", id, "eventid", "100", "title", "Group " + id, "pubnubchannelid", "c" + id, "unreadcount", "1"));
    }

    /** A message whose body is its id. */
    private static void message(String id, String conversationId, String sender, String timestamp, String read, String... more) {
        row("conversationmessage", concat(more, "id", id, "conversationid", conversationId, "senderid", sender, "messagebody", id,
                "timestamp", timestamp, "read", read, "isdeleted", "0"));
    }

    /**
     * The fixed pairs come first and more is appended, so when a column repeats, ContentValues
     * keeps the later value from more.
     */
    private static String[] concat(String[] more, String... pairs) {
        List<String> all = new ArrayList<>(asList(pairs));
        all.addAll(asList(more));
        return all.toArray(new String[0]);
    }

}
