/*
 * Shows one chat conversation stored in the local database as a scrolling message list, with an
 * input bar that sends text or an uploaded image through PubNubService. The conversation row is
 * loaded lazily by the id from the host intent and cached, and several paths drop the cache to
 * force a fresh read. Each list build reads the undeleted messages, inserts an unread-separator
 * pseudo-row before the first unread one, and lets MessageAdapter map every row to a numeric view
 * type that picks both layout and binding. onResume registers broadcast receivers, marks the
 * conversation read and connects, while onPause unregisters them. A message broadcast for this
 * conversation reloads the list, and the options menu toggles mute or leaves a group conversation.
 */
package com.melvovio.app.modules.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.upload.UploadCallback;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.BaseChatFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImageUploader;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UserIdentity;
import com.melvovio.app.utils.ViewHints;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.mkeventsmysg.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state for a single conversation; rootView, progressDialog, viewReused, setInputEnabled
 * and openImagePicker are not declared here, so they come from BaseChatFragment.
 */
public class ConversationFragment extends BaseChatFragment {

    private EditText inputField;
    /**
     * Filled from the host intent's "id" extra on the first getConversation call if still null; it
     * also becomes PubNubService.currentChannel and, parsed as an int, the notification id cleared
     * in onResume.
     */
    private String conversationId;
    /**
     * Backing list for MessageAdapter, replaced wholesale on every rebuild; it may contain the
     * separator pseudo-row alongside real message rows.
     */
    private List<DataRow> messages;
    /**
     * Cached conversation row; setting it to null makes the next getConversation call read the
     * database again.
     */
    private DataRow conversation;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;

    /**
     * Created at most once, in updateMessageList; after the first build the field stays set, so
     * later rebuilds insert no new separator.
     */
    private DataRow unreadSeparator = null;
    /**
     * Device id taken in onResume and compared with each message's senderid to pick the "own
     * message" view types; it stays empty until onResume runs.
     */
    private String currentUserId = "";

    /**
     * Cache of senderid to display name, so the registrant table is queried once per sender rather
     * than on every bind.
     */
    private HashMap<String, String> senderNames = new HashMap<>();
    /**
     * Absolute path of the picked image; null means the send button posts plain text, non-null
     * means it uploads the image first.
     */
    private String attachmentPath;
    private MenuItem muteMenuItem;
    /**
     * Set from the event's messaging settings in onCreateView; when false, the message controls
     * and both menu items are hidden.
     */
    private boolean chatEnabled = true;

    /**
     * Lazily resolves and caches the conversation row; callers read fields from the result
     * directly, so findOne's return is treated as a usable row.
     */
    private DataRow getConversation() {
        if (conversation == null) {
            if (conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }

            conversation = AnalyticsTracker.db.findOne("conversation", "id", conversationId);
        }

        return conversation;
    }

    /**
     * Resets the composer after a send: empties the text, restores the picture button, drops the
     * attachment and hides the preview.
     */
    private void clearAttachment() {
        inputField.setText("");

        // Clearing the text fires the TextWatcher, which can switch to the send button while
        // attachmentPath is still set; this call afterwards puts the picture button back.
        setupAddPictureButton(getContext());
        attachmentPath = null;
        ImageView imagePreview = rootView.findViewById(R.id.img_preview);
        imagePreview.setImageDrawable(null);
        imagePreview.setVisibility(View.GONE);
        rootView.findViewById(R.id.iv_add_attachment).setVisibility(View.VISIBLE);
    }

    /**
     * View type codes: 0/1/2 own text, image, payload; 3/4/5 incoming text, image, payload for
     * one-on-one or sender "0"; 6/7/8 group text, image, payload with sender name; 10 unread
     * separator; 11 full-width image from an organizer conversation.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ChatViewHolder> {

        @Override
        public void onBindViewHolder(final ChatViewHolder holder, int position) {
            final DataRow message = messages.get(position);
            // The separator row reuses ChatMessageView with a localized label, and its text and
            // both side stripes are tinted with navbarColor.
            if (holder.getItemViewType() == 10) {
                holder.messageView.setText(LocalizationUtils.strings.getString("messaging_label_unread"));
                TextView unreadText = holder.messageView.findViewById(R.id.text);
                unreadText.setTextColor(LocalizationUtils.strings.getColor("navbarColor"));

                holder.messageView.findViewById(R.id.left_stripe).setBackgroundColor(LocalizationUtils.strings.getColor("navbarColor"));
                holder.messageView.findViewById(R.id.right_stripe).setBackgroundColor(LocalizationUtils.strings.getColor("navbarColor"));
            } else {
                holder.messageView.setText(message.getString("messagebody"));
                holder.messageView.setTime(message.getString("timestamp"));

                // Only the organizer full-image type lets the image scale.
                boolean allowScale = holder.getItemViewType() == 11;
                holder.messageView.setImage(message.getString("imageurl"), allowScale);

                View bg = holder.messageView.findViewById(R.id.should_get_bg);
                // Own-message types get their bubble background tinted with navbarColor, if the
                // layout has a should_get_bg view.
                if (holder.getItemViewType() == 0 || holder.getItemViewType() == 1 || holder.getItemViewType() == 2) {
                    if (bg != null) {
                        // Types 0 and 2 share the text bubble drawable, and type 1 uses the
                        // image-bubble drawable.
                        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 2) {
                            Drawable drawable = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
                            drawable.setColorFilter(LocalizationUtils.strings.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);
                            bg.setBackgroundDrawable(drawable);
                        } else if (holder.getItemViewType() == 1) {
                            Drawable drawable = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
                            drawable.setColorFilter(LocalizationUtils.strings.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);
                            bg.setBackgroundDrawable(drawable);
                        }
                    }

                    // Own payload messages are bound as links with the own flag true; the other
                    // own types (0 and 1) instead get navigationColor on their text and timestamp.
                    if (holder.getItemViewType() == 2) {
                        holder.messageView.setLinkMessage(getActivity(), message.getString("messagebody"), message.getString("messagepayload"), true);
                    } else {
                        TextView text = holder.messageView.findViewById(R.id.text);
                        text.setTextColor(LocalizationUtils.strings.getColor("navigationColor"));

                        TextView timeStamp = holder.messageView.findViewById(R.id.timestamp);
                        timeStamp.setTextColor(LocalizationUtils.strings.getColor("navigationColor"));
                    }
                } else {
                    // Incoming payload types 5 and 8 are bound as links with the own flag false.
                    if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8) {
                        holder.messageView.setLinkMessage(getActivity(), message.getString("messagebody"), message.getString("messagepayload"), false);
                    }

                    // Group types show the sender's name, looked up once per senderid and then
                    // served from senderNames.
                    if (holder.getItemViewType() == 6 || holder.getItemViewType() == 7 || holder.getItemViewType() == 8) {
                        String senderid = message.getString("senderid");
                        if (!senderNames.containsKey(senderid)) {
                            DataRow r = AnalyticsTracker.db.findOne("registrant", "id", senderid);
                            // The name is firstname, a space, then name, with firstname defaulting
                            // to empty; for example "Ann" and "Lee" give "Ann Lee", and no
                            // firstname gives " Lee".
                            senderNames.put(senderid, r.getString("firstname", "") + (" ") + r.getString("name"));
                        }

                        holder.messageView.setSender(senderNames.get(senderid));
                    }

                    // In public conversations, incoming bubbles are stretched to full width with
                    // equal side margins; this reads the cached conversation field rather than
                    // calling getConversation.
                    if (conversation.getString("public", "0").equals("1")) {
                        if (holder.messageView.getChildCount() > 0) {
                            View child = holder.messageView.getChildAt(0);
                            if (child != null) {
                                // The cast requires the bubble's first child to sit in a
                                // RelativeLayout.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                // Copying the left margin to the right keeps the full-width bubble
                                // centred.
                                params.rightMargin = params.leftMargin;
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                child.setLayoutParams(params);
                            }
                        }
                    }
                }
            }

            // Every image type (own, incoming, group, organizer full image) opens the Gallery
            // screen on tap.
            if (holder.getItemViewType() == 4
                    || holder.getItemViewType() == 7
                    || holder.getItemViewType() == 1
                    || holder.getItemViewType() == 11) {
                holder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), Gallery.class);
                        // The single message image URL is passed under the "urls" key, with a
                        // close button requested.
                        intent.putExtra("urls", message.getString("imageurl", ""));
                        intent.putExtra("showClose", true);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            DataRow message = messages.get(position);
            if (message.getString("type", "").equals("unread_separator")) {
                return 10;
            }

            String messageSender = message.getString("senderid");
            // A null senderid never matches, so such rows fall through to the incoming branches.
            if (messageSender != null && messageSender.equals(currentUserId)) {
                if (message.hasKey("imageurl")) {
                    return 1;
                }

                if (message.hasKey("messagepayload")) {
                    return 2;
                }

                return 0;
            }

            // A missing senderid defaults to "0" here, which sends the row to the last branch, as
            // does any message in a one-on-one conversation.
            if (!message.getString("senderid", "0").equals("0")
                    && !getConversation().hasKey("one_on_one_registrant_id")) {
                if (message.hasKey("imageurl")) {
                    return 7;
                }

                if (message.hasKey("messagepayload")) {
                    return 8;
                }

                return 6;
            } else {
                if (message.hasKey("imageurl")) {
                    // The && above skips getConversation when the sender is "0", so the cached
                    // field can still be null here; an image then gives 11 only for an organizer
                    // conversation, otherwise 4.
                    if (conversation != null && conversation.getString("fromorganizer", "0").equals("1"))
                        return 11;
                    return 4;
                }

                if (message.hasKey("messagepayload")) {
                    return 5;
                }
                return 3;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            if (viewType == 0) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_self, parent, false);
                return new SelfMessageHolder(cardView);
            } else if (viewType == 1) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_image_self, parent, false);
                return new SelfImageHolder(cardView);
            } else if (viewType == 2) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_linked_self, parent, false);
                return new LinkedMessageHolder(cardView);
            } else if (viewType == 3) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message, parent, false);
                return new TextMessageHolder(cardView);
            } else if (viewType == 4) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_image, parent, false);
                return new ImageMessageHolder(cardView);
            } else if (viewType == 11) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_full_image, parent, false);
                return new FullImageHolder(cardView);
            } else if (viewType == 5) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_linked, parent, false);
                return new LinkedMessageHolder(cardView);
            } else if (viewType == 6) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_group, parent, false);
                return new ImageMessageHolder(cardView);
            } else if (viewType == 7) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_image_group, parent, false);
                return new ImageMessageHolder(cardView);
            } else if (viewType == 8) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message_linked_group, parent, false);
                return new LinkedMessageHolder(cardView);
            } else if (viewType == 10) {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_unread_separator, parent, false);
                return new SelfMessageHolder(cardView);
            } else {
                ChatMessageView cardView = (ChatMessageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_message, parent, false);
                return new TextMessageHolder(cardView);
            }
        }

        /**
         * Every layout inflated above must have a ChatMessageView root, since onCreateViewHolder
         * casts the inflated view before it reaches this holder.
         */
        public class ChatViewHolder extends RecyclerView.ViewHolder {
            public ChatMessageView messageView;

            public ChatViewHolder(ChatMessageView itemView) {
                super(itemView);
                messageView = itemView;
            }
        }

        /**
         * The holder subclasses only give each layout family a distinct type and add no fields or
         * methods.
         */
        public class TextMessageHolder extends ChatViewHolder {

            public TextMessageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }

        public class FullImageHolder extends ChatViewHolder {

            public FullImageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }

        public class ImageMessageHolder extends ChatViewHolder {

            public ImageMessageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }

        public class SelfImageHolder extends ChatViewHolder {

            public SelfImageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }

        public class LinkedMessageHolder extends ChatViewHolder {

            public LinkedMessageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }

        public class SelfMessageHolder extends ChatViewHolder {

            public SelfMessageHolder(ChatMessageView itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Registered in onResume for the channel-loading-completed broadcast; receiving it changes
     * nothing.
     */
    private BroadcastReceiver channelLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reloads the list only when the broadcast names this fragment's conversation; broadcasts
     * without a conversationid are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("conversationid")) {
                String convId = intent.getStringExtra("conversationid");
                if (convId.equals(conversationId)) {
                    loadMessages();
                }
            }
        }
    };


    /**
     * Rebuilds the list through updateMessageList and then smooth-scrolls toward the end, as used
     * by the message broadcast and by notification opens.
     */
    private void loadMessages() {
        messages = AnalyticsTracker.db.rawQuery("SELECT * FROM conversationmessage WHERE isdeleted = '0' AND conversationid = '" + getConversation().getString("id") + "' GROUP BY timestamp ORDER BY timestamp");
        updateMessageList();

        // updateMessageList returns before creating the adapter when there are no messages, so
        // both references can still be null here.
        if (recyclerView != null && adapter != null) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount());
        }
    }

    /**
     * The first call creates the adapter and attaches it to the RecyclerView; later calls only
     * signal a full data change.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter();
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds messages from the undeleted rows of this conversation and toggles between the list
     * and the empty-inbox placeholder.
     */
    private void updateMessageList() {
        List<DataRow> unsorted = AnalyticsTracker.db.findAll("conversationmessage", "isdeleted = '0' AND conversationid", getConversation().getString("id"), "timestamp +0");

        messages = new ArrayList<>();

        for (DataRow row : unsorted) {
            // A missing read flag counts as unread. For example, rows with read 1, 1, 0, 0 become
            // [m1, m2, separator, m3, m4], and the separator sits at index 2.
            if (unreadSeparator == null && row.getString("read", "0").equals("0")) {
                unreadSeparator = new DataRow();
                unreadSeparator.values.put("type", "unread_separator");
                messages.add(unreadSeparator);
            }

            messages.add(row);
        }

        // With no rows the placeholder is shown and the method returns early, so the adapter,
        // scrolling and input setup below are skipped.
        if (messages.size() == 0) {
            recyclerView.setVisibility(View.GONE);

            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));
            ((TextView) rootView.findViewById(R.id.no_content_text)).setText(LocalizationUtils.strings.getString("messaging_label_empty_inbox_text"));
            return;
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
        }

        refreshAdapter();

        if (unreadSeparator == null) {
            // Scrolls to the last row when nothing was unread, otherwise to the separator so the
            // first unread message is in view.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        } else {
            recyclerView.scrollToPosition(messages.indexOf(unreadSeparator));
        }

        // Public conversations get a disabled input; others get it enabled.
        inputField = rootView.findViewById(R.id.editText);
        if (getConversation().getString("public", "0").equals("1")) {
            setInputEnabled(false);
        } else {
            setInputEnabled(true);
        }
    }

    /**
     * Depends on muteMenuItem, which is only assigned in onCreateOptionsMenu.
     */
    private void updateMuteTitle() {
        DataRow conversation = getConversation();
        if (conversation.getString("muted", "0").equals("1")) {
            muteMenuItem.setTitle(LocalizationUtils.strings.getString("inbox_label_unmute"));
        } else {
            muteMenuItem.setTitle(LocalizationUtils.strings.getString("inbox_label_mute"));
        }
    }

    /**
     * Marks every message of the conversation read, and zeroes the conversation's unreadcount only
     * when that update reports changed rows.
     */
    private void markAsRead() {
        ContentValues cv = new ContentValues();
        cv.put("read", "1");

        int updated = AnalyticsTracker.db.update("conversationmessage", cv, "conversationid = '" + getConversation().getString("id") + "'");

        if (updated > 0) {
            ContentValues values = new ContentValues();
            values.put("unreadcount", "0");
            AnalyticsTracker.db.update("conversation", values, "id = '" + getConversation().getString("id") + "'");
        }
    }

    /**
     * Shows the picture button when the trimmed text is empty and there is no attachment,
     * otherwise the send button; for example, input "   " with no attachment keeps the picture
     * button.
     */
    private void updateSendButton() {
        Context context = getContext();
        if (context != null) {
            if (inputField.getText().toString().trim().isEmpty() && StringUtils.isEmpty(attachmentPath)) {
                setupAddPictureButton(context);
            } else {
                setupSendButton(context);
            }
        }
    }

    /**
     * Collects the launchers configured under the six launcher feature keys for the current event
     * and offers them in a dialog; a key with an empty id, or whose id has no launchers row, is
     * skipped.
     */
    private void showLaunchers() {
        List<LauncherItem> items = new ArrayList<>();

        String[] launcherFeatureKeys = new String[]{FeatureUtils.LAUNCHER_KEY_1, FeatureUtils.LAUNCHER_KEY_2,
                FeatureUtils.LAUNCHER_KEY_3, FeatureUtils.LAUNCHER_KEY_4, FeatureUtils.LAUNCHER_KEY_5, FeatureUtils.LAUNCHER_KEY_6};
        String eventId = EventManager.getInstance().getEventId();

        for (String launcherKey : launcherFeatureKeys) {
            String launcherId = FeatureUtils.getLauncherId(launcherKey, eventId);

            if (!launcherId.equals("")) {
                DataRow launcher = AnalyticsTracker.db.findOne("launchers", "id", launcherId);
                if (launcher.hasKey("id")) {
                    // The launcher id must be numeric, because it is parsed to an int for the
                    // dialog item.
                    items.add(new LauncherItem(Integer.parseInt(launcher.getString("id")), launcher.getString("title")));
                }
            }
        }

        AlertDialogs.showLauncherDialog(getContext(), items, new AlertDialogs.OnItemClickListener() {
            @Override
            public void onItemClick(int id, String title) {
                openLauncher(id);
            }
        });
    }


    @Override
    public void onImageReady(File file, Bitmap bitmap) {
        attachmentPath = file.getAbsolutePath();

        Observable.fromCallable(() -> {
            if (bitmap == null) {
                return bitmap;
            }

            return ImageLoader.fixOrientation(bitmap, file.getAbsolutePath());
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                })
                .subscribe(bitmapFixed -> {
                    if (bitmapFixed != null) {
                        showImagePreview(bitmapFixed);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }, throwable -> {
                    // doOnError has dismissed the progress dialog; there is no preview to show.
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        PubNubService.currentChannel = null;

        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null) {
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(channelLoadedReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            PubNubService.registerReceiver(context, "TC.PUBNUB.loading_channels_completed", channelLoadedReceiver);
            PubNubService.registerReceiver(context, "TC.PUBNUB.message_received", messageReceiver);

            currentUserId = UserIdentity.deviceIdProvider.getDeviceId(context);
        }

        PubNubService.currentChannel = conversationId;
        if (!StringUtils.isEmpty(PubNubService.currentChannel)) {
            // The notification id is the conversation id parsed as an int, so a non-numeric id
            // would throw here.
            Notifications.clear(getActivity(), Integer.parseInt(conversationId));
        }

        updateSendButton();
        markAsRead();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof TCActivity) {
            TCActivity tcActivity = (TCActivity) activity;

            PubNubService.connect(tcActivity);

            // Set activity title
            conversation = null;
            ActionBar actionBar = tcActivity.getSupportActionBar();

            if (!StringUtils.isEmpty(StringUtils.getTitle(getConversation()))) {
                actionBar.setTitle(StringUtils.getTitle(getConversation()));
            }

            // Assumes the fragment was created with arguments; only opens from a notification
            // force a reload and scroll here.
            if (getArguments().getBoolean("fromNotification", false)) {
                loadMessages();
                if (layoutManager != null && adapter != null) {
                    // Scrolls to the end with a 5 pixel offset once the reload has rebuilt the
                    // adapter.
                    layoutManager.scrollToPositionWithOffset(adapter.getItemCount(), 5);
                }
            }
        }
    }

    /**
     * Module type "107" opens as a chat screen with the current event id, and any other type opens
     * as a generic launcher; both use request code 9, which onActivityResult routes to
     * handleImageResult, so a result carrying a "path" extra is sent as an image.
     */
    private void openLauncher(int id) {
        DataRow launcher = AnalyticsTracker.db.findOne("launchers", "id", "" + id);
        if (launcher.hasKey("id")) {
            Intent intent = new Intent();
            intent.putExtra("launcherid", launcher.getString("id"));
            intent.putExtra("isPreviousScreenChat", true);

            FragmentActivity activity = getActivity();
            if (launcher.getString("moduletypeid", "").equals("107")) {
                if (activity != null) {
                    intent.putExtra("eventid", EventManager.getInstance().getEventId());
                    Navigator.openForResult(activity, intent, Navigator.TYPE_CHAT, launcher.getString("title"), 9);
                }
            } else {
                if (activity != null) {
                    Navigator.openForResult(activity, intent, Navigator.TYPE_LAUNCHER, launcher.getString("title"), 9);
                }
            }
        }
    }

    /**
     * Turns the shared iv_send view into the send button. A tap sends the text directly, or
     * uploads the attachment first and then sends the uploaded image path together with the text.
     */
    private void setupSendButton(Context context) {
        if (context != null) {
            ImageView sendBtn = rootView.findViewById(R.id.iv_send);
            sendBtn.setContentDescription(LocalizationUtils.strings.getString("messaging_action_send"));
            sendBtn.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.msg_send_white, LocalizationUtils.strings.getColor("actionbarContentColor")));

            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity == null || !(activity instanceof TCActivity)) {
                        return;
                    }

                    // The text is read when the button is tapped, so the upload path sends what
                    // was typed at that moment even if the field changes during the upload.
                    final String messageBody = inputField.getText().toString();

                    // Without an attachment the text goes straight to PubNubService and the
                    // composer is reset.
                    if (attachmentPath == null) {
                        PubNubService.sendMessage((TCActivity) activity, conversationId, messageBody);
                        clearAttachment();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }

                        // Upload failures only show a toast; the attachment and text are kept, so
                        // tapping send again retries the upload.
                        ImageUploader.upload(activity.getApplicationContext(), attachmentPath, new UploadCallback() {
                            @Override
                            public void onStart() {
                                if (progressDialog != null && !progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onSuccess(String imagePath) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                PubNubService.sendMessage((TCActivity) activity, conversationId, imagePath, messageBody);
                                clearAttachment();
                            }

                            @Override
                            public void onError(String message) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                Context c = getContext();
                                if (c != null) {
                                    Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            DataRow conversation = getConversation();
            ContentValues cv = new ContentValues();

            if (conversation.getString("muted", "0").equals("1")) {
                cv.put("muted", "0");
            } else {
                cv.put("muted", "1");
            }

            AnalyticsTracker.db.update("conversation", cv, "id = '" + conversation.getString("id") + "'");
            // The local variable shadows the field, so this.conversation is cleared explicitly to
            // make updateMuteTitle read the new muted value.
            this.conversation = null;

            updateMuteTitle();
        } else if (item.getItemId() == 2) {
            final Context context = getContext();
            if (context != null) {

                String channelId = getConversation().getString("pubnubchannelid");

                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;


                    // Local PubNub unsubscribe and push removal start before the server request,
                    // so they happen even if the leave request fails. Push removal runs in the
                    // background, so it does not block the calling thread.
                    List<String> channelIds = new ArrayList<>();
                    channelIds.add(channelId);
                    TCApplication.getPubNub()
                            .unsubscribe()
                            .channels(channelIds)
                            .execute();

                    TCApplication.getPubNub()
                            .removePushNotificationsFromChannels()
                            .channels(channelIds)
                            .async(new PNCallback<PNPushRemoveChannelResult>() {
                                @Override
                                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                                    if (status.isError()) {
                                        Logger.log("ConversationFragment", String.valueOf(status.getErrorData()));
                                    }
                                }
                            });
                }

                // The leave request is sent regardless of the host activity type; the local
                // conversation, participant and message rows are deleted, and the screen closed,
                // only if the response carries an "id".
                ApiRequest request = new ApiRequest(context, "conversation/leave");
                request.addParam("id", getConversation().getString("id"));
                request.addParam("eventid", EventManager.getInstance().getEventId());
                request.setProgressDialog(progressDialog);

                request.setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONObject response) throws JSONException {
                        super.onSuccess(response);
                        if (response.has("id")) {
                            String id = response.getString("id");
                            AnalyticsTracker.db.delete("conversation", "id", id);
                            AnalyticsTracker.db.delete("conversationparticipant", "conversationid", id);
                            AnalyticsTracker.db.delete("conversationmessage", "conversationid", id);

                            Navigator.goBack(ConversationFragment.this);
                        }
                    }
                });

                request.execute();
            }
        }

        // The base handler runs for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        DataRow conversation = getConversation();

        if (conversation.getString("muted", "0").equals("1")) {
            muteMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, LocalizationUtils.strings.getString("inbox_label_unmute"));
        } else {
            muteMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, LocalizationUtils.strings.getString("inbox_label_mute"));
        }

        muteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (!getConversation().hasKey("one_on_one_registrant_id")) {
            if (this.conversation != null && this.conversation.getString("fromorganizer", "0").equals("0")) {
                MenuItem leave = menu.add(Menu.NONE, 2, Menu.NONE, LocalizationUtils.strings.getString("inbox_label_leave"));
                leave.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                if (!chatEnabled) {
                    leave.setVisible(false);
                }
            }
        }

        if (!chatEnabled) {
            muteMenuItem.setVisible(false);
        }
    }

    /**
     * Swaps the attach button for the image preview and turns iv_send into a send button, so the
     * picked image can be sent even with empty text.
     */
    private void showImagePreview(Bitmap bitmap) {
        ImageView imagePreview = rootView.findViewById(R.id.img_preview);
        imagePreview.setImageBitmap(bitmap);
        imagePreview.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.iv_add_attachment).setVisibility(View.GONE);
        setupSendButton(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is kept across view recreation and detached from its old parent, if it
        // still has one, before reuse.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recyclerview, container, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }

        int bgColor = LocalizationUtils.strings.getColor("navbarColor");
        int contentColor = LocalizationUtils.strings.getColor("navigationColor");

        recyclerView = rootView.findViewById(R.id.messages);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Needs rootView and recyclerView assigned first, because it toggles their visibility and
        // attaches the adapter.
        updateMessageList();

        DataRow messagingSettings = AnalyticsTracker.db.findOne("messagingsettings", "eventid", EventManager.getInstance().getEventId());

        inputField = rootView.findViewById(R.id.editText);

        View addAttachment = rootView.findViewById(R.id.iv_add_attachment);
        addAttachment.setContentDescription(LocalizationUtils.strings.getString("messaging_action_add_attachment"));

        View messageControls = rootView.findViewById(R.id.message_controls);
        Drawable bgDrawable = ViewUtils.createColorDrawable(LocalizationUtils.strings.getColor("actionbarBackgroundColor"));
        messageControls.setBackground(bgDrawable);

        // Only an explicit enablechat of "0" hides the controls; a settings row without the key
        // leaves chatEnabled at its current value.
        if (messagingSettings.hasKey("enablechat")) {
            if (messagingSettings.getString("enablechat").equalsIgnoreCase("0")) {
                messageControls.setVisibility(View.GONE);
                chatEnabled = false;
            } else {
                chatEnabled = true;
            }
        }

        DataRow conversation = getConversation();
        // Public conversations are read-only, so the input is disabled for them.
        if (conversation.getString("public", "0").equals("1")) {
            setInputEnabled(false);
        } else {
            setInputEnabled(true);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen(this, Analytics.getScreenName("70", "detail", conversationId));
        ViewHints.setHint(rootView, R.id.editText, "inbox_placeholder_message");

        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Scroll to the last message when the list gets smaller
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A drop in the bottom edge, as when the list is squeezed, schedules a jump to the
                // last item 100 ms later.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLaunchers();
            }
        };

        // The attach button opens the launcher list, not the image picker; picking images goes
        // through iv_send while it shows the picture icon.
        rootView.findViewById(R.id.iv_add_attachment).setOnClickListener(clickListener);

        DataRow conversation = getConversation();

        // The tap-for-more subtitle and the title click that opens the conversation screen apply
        // only to non-public group conversations while chat is enabled.
        if (conversation.getString("public", "0").equals("0")) {
            if (!conversation.hasKey("one_on_one_registrant_id") && chatEnabled) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof TCActivity) {
                    TCActivity tcActivity = (TCActivity) activity;

                    ActionBar actionBar = tcActivity.getSupportActionBar();
                    actionBar.setSubtitle(LocalizationUtils.strings.getString("inbox_label_tap_for_more"));

                    tcActivity.getTitleView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("id", getConversation().getString("id"));
                            Navigator.open(activity, intent, Navigator.TYPE_CONVERSATION, StringUtils.getTitle(getConversation()));
                        }
                    });
                }
            }
        }

        // A missing allowreply defaults to "1", so only an explicit "0" hides the message
        // controls.
        if (getConversation().getString("allowreply", "1").equals("0")) {
            rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
        }

        Context context = getContext();

        if (context != null) {
            ImageView addAttachmentButton = rootView.findViewById(R.id.iv_add_attachment);
            addAttachmentButton.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.icon_attach_white, LocalizationUtils.strings.getColor("actionbarContentColor")));
        }
    }

    /**
     * Turns the shared iv_send view into the add-picture button, whose tap calls openImagePicker.
     */
    private void setupAddPictureButton(Context context) {
        if (context != null) {
            ImageView addPictureButton = rootView.findViewById(R.id.iv_send);
            addPictureButton.setContentDescription(LocalizationUtils.strings.getString("general_action_add_picture"));
            addPictureButton.setVisibility(View.VISIBLE);
            addPictureButton.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.photos_white, LocalizationUtils.strings.getColor("actionbarContentColor")));

            addPictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImagePicker();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                handleImageResult(data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the file at the result's "path" extra as an image in this conversation; without that
     * extra nothing is sent, and the host activity must be a TCActivity for the cast.
     */
    private void handleImageResult(Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null && data.hasExtra("path")) {
            PubNubService.sendImage((TCActivity) activity, conversationId, data.getStringExtra("path"));
        }
    }
}
