package com.melvovio.app.modules.networking.helper;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.utils.TCObject;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Discovery and contact requests of this device in the current event. The contacts come from two
 * sources: the event's discoverable attendees ("event") and the people whose badge was exchanged
 * with this one ("badge", the *ForBadge calls). Each contact's status toward this device is ""
 * (none), "sent", "pending" (theirs, to accept) or "accepted". Request outcomes are posted to the
 * handler's events as a ServiceResponse (ERROR_SENT_REQUEST_* / ERROR_ACCEPT_REQUEST_* with the
 * contact), list failures as ERROR_DISCOVER_CONTACT_FOR_EVENT_* / ERROR_DISCOVER_CONTACT_FOR_BADGE_*.
 */
public class NetworkingManager {

    private final Context context;
    /**
     * Each successful load of a source replaces that source's list. Both lists are empty until
     * then, so the bulk request calls act on nothing before a load.
     */
    private ArrayList<TCObject> contactList = new ArrayList<>();
    private ArrayList<TCObject> badgeContactList = new ArrayList<>();

    public NetworkingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Discovers the event's attendees; ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT when there is none. */
    public void requestContacts(DiscoverViewModelApi api) {
        // Without a target only the list is refreshed and the empty case reported.
        load(api, false, null, null);
    }

    public void requestPendingList(DiscoverViewModelApi api) {
        // Pending and accepted lists of both sources share these LiveData with their badge
        // counterparts.
        load(api, false, "pending", api.getPendingContacts());
    }

    public void requestAcceptedList(DiscoverViewModelApi api) {
        load(api, false, "accepted", api.getAcceptedContacts());
    }

    public void requestPendingListForBadge(DiscoverViewModelApi api) {
        load(api, true, "pending", api.getPendingContacts());
    }

    public void requestAcceptedListForBadge(DiscoverViewModelApi api) {
        load(api, true, "accepted", api.getAcceptedContacts());
    }

    /**
     * Loads the source's contacts into its list (the badge source also sets badgeCount) and posts
     * those with the status, by the initial of their name, to target.
     */
    private void load(final DiscoverViewModelApi api, final boolean badge, final String status,
                      final MutableLiveData<Map<String, List<TCObject>>> target) {
        final String operation = badge ? "DISCOVER_CONTACT_FOR_BADGE" : "DISCOVER_CONTACT_FOR_EVENT";
        NetworkingRequest.send(context, "networking/discover", operation, (json, error) -> {
            // A failed load keeps the previous list and count.
            if (error != null) {
                api.getEvents().setValue(error);
                return;
            }
            ArrayList<TCObject> contacts = new ArrayList<>();
            JSONArray items = json.getJSONArray("contacts");
            for (int i = 0; i < items.length(); i++) {
                contacts.add(new TCObject(items.getJSONObject(i)));
            }
            if (badge) {
                badgeContactList = contacts;
                api.getBadgeCount().setValue(contacts.size());
            } else {
                contactList = contacts;
            }
            // NO_CONTACT is posted only for a load without a target. A pending or accepted load
            // with no match posts an empty map. Only the event source gets here, as every badge
            // load has a target.
            if (target == null) {
                if (contacts.isEmpty()) {
                    api.getEvents().setValue("ERROR_" + operation + "_NO_CONTACT");
                }
                return;
            }
            Map<String, List<TCObject>> groups = new TreeMap<>();
            for (TCObject contact : contacts) {
                if (status.equals(contact.getString("status"))) {
                    String name = contact.getString("name").toUpperCase();
                    // A contact with an empty name is grouped under "#". TreeMap sorts "#" before
                    // the letters.
                    String initial = name.isEmpty() ? "#" : name.substring(0, 1);
                    if (!groups.containsKey(initial)) {
                        groups.put(initial, new ArrayList<>());
                    }
                    groups.get(initial).add(contact);
                }
            }
            target.setValue(groups);
        }, "source", badge ? "badge" : "event");
    }

    public void sendRequest(ContactRequestHandler handler, TCObject contact) {
        request(handler, contact, "networking/request/send", "SENT_REQUEST");
    }

    public void acceptRequest(ContactRequestHandler handler, TCObject contact) {
        request(handler, contact, "networking/request/accept", "ACCEPT_REQUEST");
    }

    /** On success the contact takes the status the backend answers. */
    private void request(final ContactRequestHandler handler, final TCObject contact, String endpoint, final String operation) {
        NetworkingRequest.send(context, endpoint, operation, (json, error) -> {
            if (error == null) {
                // The status is changed on the same object the list holds, so a later bulk call
                // skips this contact.
                contact.values.put("status", json.getString("status"));
            }
            // The contact is posted on failure too, with its status unchanged.
            handler.getEvents().setValue(new ServiceResponse(error != null ? error : "ERROR_" + operation + "_SUCCESS", contact));
        }, "id", contact.getString("id"));
    }

    /** Sends a request to every contact of the event list that has none yet. */
    public void sendContactRequest(ContactRequestHandler handler) {
        requestAll(handler, contactList, false);
    }

    public void sendContactRequestForBadge(ContactRequestHandler handler) {
        requestAll(handler, badgeContactList, false);
    }

    /** Accepts every pending request of the event list. */
    public void acceptContactRequest(ContactRequestHandler handler) {
        requestAll(handler, contactList, true);
    }

    public void acceptContactRequestForBadge(ContactRequestHandler handler) {
        requestAll(handler, badgeContactList, true);
    }

    private void requestAll(ContactRequestHandler handler, List<TCObject> contacts, boolean accept) {
        // A copy, so the loop works on the contacts as they were when the call began. Each match
        // gets its own request and its own event. None matching means no event.
        for (TCObject contact : new ArrayList<>(contacts)) {
            if (accept && "pending".equals(contact.getString("status"))) {
                acceptRequest(handler, contact);
            } else if (!accept && contact.getString("status").isEmpty()) {
                sendRequest(handler, contact);
            }
        }
    }

    public ArrayList<TCObject> getContactList() {
        return contactList;
    }

    public ArrayList<TCObject> getBadgeContactList() {
        return badgeContactList;
    }

    /** Whether a loaded contact's request waits for this device's answer. */
    public boolean hasPendingRequests() {
        // Both lists as last loaded. Before any load this is false.
        List<TCObject> all = new ArrayList<>(contactList);
        all.addAll(badgeContactList);
        for (TCObject contact : all) {
            if ("pending".equals(contact.getString("status"))) {
                return true;
            }
        }
        return false;
    }
}
