/*
 * Lists the event's chat conversations in a RecyclerView. Rows are read once from the conversation
 * table when the view is created, and each is shown as a one-line title. A tap opens that
 * conversation through Navigator. The empty-state text comes from the localization strings.
 */
package com.melvovio.app.modules.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.RecyclerContentFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.NoContentView;
import com.melvovio.mkeventsmysg.R;

import java.util.List;

/**
 * The event's chat ("eventid", else the current event): its conversations by title; a tap opens
 * one.
 */
public class ChatFragment extends RecyclerContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_recycler_content, container, false);
    }

    @Override
    public NoContentView getNoContentView() {
        // This is null before the view exists or after it is gone. Otherwise it is the no-content
        // view inside the inflated layout.
        return getView() == null ? null : getView().findViewById(R.id.noContent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An "eventid" argument wins when it is set; the current event's id applies only without
        // it.
        String eventId = requireArguments().getString("eventid", EventManager.getInstance().getEventId());
        // The list is fetched once here and captured by the adapter below. Conversations stored
        // later only show when the view is created again.
        List<DataRow> conversations = AnalyticsTracker.db.findAll("conversation", "eventid", eventId, "title");
        ((TextView) view.findViewById(R.id.no_content_text)).setText(LocalizationUtils.strings.getString("messaging_label_empty_inbox_text"));
        if (conversations.isEmpty()) {
            showContent();
        } else {
            hideContent();
        }
        // The default linear layout manager gives one conversation per row in a vertical list.
        getRecyclerView().setLayoutManager(new LinearLayoutManager(view.getContext()));
        getRecyclerView().setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
                // Its row is the platform's single-TextView item, which onBindViewHolder casts to
                // TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                DataRow conversation = conversations.get(position);
                ((TextView) holder.itemView).setText(StringUtils.getTitle(conversation));
                // Holders are recycled across positions, so the listener is set again on every
                // bind. The conversation's id goes as the "id" extra, and its title becomes the
                // opened screen's title.
                holder.itemView.setOnClickListener(v -> Navigator.open(requireActivity(),
                        new Intent().putExtra("id", conversation.getString("id")),
                        Navigator.TYPE_CONVERSATION, StringUtils.getTitle(conversation)));
            }

            @Override
            public int getItemCount() {
                // This is the size of the list read at creation, which stays fixed while the
                // adapter lives.
                return conversations.size();
            }
        });
    }
}
