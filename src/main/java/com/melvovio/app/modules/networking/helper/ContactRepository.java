package com.melvovio.app.modules.networking.helper;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.core.content.ContextCompat;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The current event's contacts of this device: downloaded from the backend into the "contact"
 * table (status "accepted", "pending" for a request to accept, "sent" for a request of ours) and
 * reported to ContactViewContracts. A change of the contacts reaches the contract that asked, the
 * registered listeners and the syncing contracts; event codes reach only the contract that asked.
 */
public class ContactRepository {

    /**
     * Each downloaded field is stored under the same column name. optString gives "" for a missing
     * field, so every column is set on every row.
     */
    private static final String[] COLUMNS = {"id", "firstname", "name", "company", "email", "phone", "status"};

    private final Context context;
    /**
     * Listeners and syncing contracts are kept apart. publish merges them into one set, so a
     * contract in both still gets one update.
     */
    private final Set<ContactViewContract> listeners = new LinkedHashSet<>();
    private final Set<ContactViewContract> syncing = new LinkedHashSet<>();
    private final ArrayList<DataRow> selectedContacts = new ArrayList<>();
    private Location location;
    private boolean loading;

    public ContactRepository(Context context) {
        // The application context, so the repository can outlive the screen that built it without
        // holding on to that screen.
        this.context = context.getApplicationContext();
    }

    public void addListener(ContactViewContract contract) {
        listeners.add(contract);
    }

    public void addObserver(ContactViewContract contract) {
        addListener(contract);
    }

    public void attachListener(ContactViewContract contract) {
        addListener(contract);
    }

    public void registerCallback(ContactViewContract contract) {
        addListener(contract);
    }

    public void addCallback(ContactViewContract contract) {
        addListener(contract);
    }

    public void registerListener(ContactViewContract contract) {
        addListener(contract);
    }

    public void removeListener(ContactViewContract contract) {
        listeners.remove(contract);
    }

    public void removeObserver(ContactViewContract contract) {
        removeListener(contract);
    }

    public void unregisterListener(ContactViewContract contract) {
        removeListener(contract);
    }

    /** Keeps the contract up to date with the contacts until stopSync, starting with a download. */
    public void startSync(ContactViewContract contract) {
        syncing.add(contract);
        refreshContacts(contract);
    }

    public void stopSync(ContactViewContract contract) {
        syncing.remove(contract);
    }

    /**
     * Downloads the contacts, with the device's last location when one is known, and replaces the
     * stored ones. Event DOWNLOAD_REGISTRANT_SUCCESS, or ERROR_DOWNLOAD_REGISTRANT_*.
     */
    public void refreshContacts(final ContactViewContract contract) {
        loading = true;
        List<String> params = new ArrayList<>();
        // Without a location only eventid and deviceid are sent. The pairs are flattened as name,
        // value, name, value for NetworkingRequest.send.
        if (location != null) {
            params.add("latitude");
            params.add(String.valueOf(location.getLatitude()));
            params.add("longitude");
            params.add(String.valueOf(location.getLongitude()));
        }
        // The answer runs on the main thread, so the setValue calls below are allowed.
        NetworkingRequest.send(context, "networking/contacts", "DOWNLOAD_REGISTRANT", (json, error) -> {
            if (error != null) {
                loading = false;
                contract.getEvents().setValue(error);
                return;
            }
            String eventId = EventManager.getInstance().getEventId();
            // The event's stored rows are dropped before the download is inserted, so contacts
            // gone from the backend disappear. Rows of other events stay.
            AnalyticsTracker.Db.delete("contact", "eventid", eventId);
            JSONArray contacts = json.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Every query here filters by eventid, so a row without it would never be read.
                values.put("eventid", eventId);
                for (String column : COLUMNS) {
                    values.put(column, contact.optString(column));
                }
                AnalyticsTracker.Db.insert("contact", values);
            }
            // The lists are posted before the event code, so an observer of the code already sees
            // the updated lists.
            publish(contract);
            contract.getEvents().setValue("DOWNLOAD_REGISTRANT_SUCCESS");
        }, params.toArray(new String[0]));
    }

    public void loadContacts(ContactViewContract contract) {
        refreshContacts(contract);
    }

    public void fetchContacts(ContactViewContract contract) {
        refreshContacts(contract);
    }

    /**
     * Removes the contact on the backend, or cancels the request when it is one of ours ("sent").
     * Event ServiceResponse ERROR_CONTACT_DELETE_SUCCESS / ERROR_CANCEL_REQUEST_SUCCESS with the
     * row, or the operation's error code.
     */
    public void deleteContact(final ContactViewContract contract, final DataRow contact) {
        // Only "sent" counts as our request. Every other status, "pending" included, is deleted as
        // a contact.
        boolean request = "sent".equals(contact.getString("status"));
        final String operation = request ? "CANCEL_REQUEST" : "CONTACT_DELETE";
        String endpoint = request ? "networking/request/cancel" : "networking/contact/delete";
        NetworkingRequest.send(context, endpoint, operation, (json, error) -> {
            if (error != null) {
                contract.getEvents().setValue(error);
                return;
            }
            // The local row goes only after the backend succeeded. Matching on event and id keeps
            // the same id in other events.
            AnalyticsTracker.db.getDatabase().delete("contact", "eventid = ? AND id = ?",
                    new String[]{EventManager.getInstance().getEventId(), contact.getString("id")});
            publish(contract);
            contract.getEvents().setValue(new ServiceResponse("ERROR_" + operation + "_SUCCESS", contact));
        }, "id", contact.getString("id"));
    }

    /** Hands the contract the batch that writes the contact to the device's contact book. */
    public void addContact(ContactViewContract contract, DataRow contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Null account type and name make a raw contact that belongs to no sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // The name rows are always written, even when empty. Email, phone and company rows are
        // added only when the row has a value.
        operations.add(data(StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, contact.getString("firstname"))
                .withValue(StructuredName.FAMILY_NAME, contact.getString("name")).build());
        if (contact.hasValue("email")) {
            operations.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, contact.getString("email"))
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        if (contact.hasValue("phone")) {
            operations.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, contact.getString("phone"))
                    .withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        }
        if (contact.hasValue("company")) {
            operations.add(data(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, contact.getString("company")).build());
        }
        // Nothing is written here. Applying the batch is up to the contract.
        contract.applyContactOperations(operations);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // Back reference 0 points each data row at the raw contact inserted by the batch's first
        // operation, so that insert must stay first.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /** Posts the stored contacts to the contract, the listeners and the syncing contracts. */
    private void publish(ContactViewContract contract) {
        // A copy, so the listener set can change while targets are updated. The asking contract is
        // added last and is updated only once even if registered.
        Set<ContactViewContract> targets = new LinkedHashSet<>(listeners);
        targets.addAll(syncing);
        targets.add(contract);
        List<DataRow> contacts = getDefaultSortedContacts();
        for (ContactViewContract target : targets) {
            // Each target gets its own list, though the rows in the lists are shared.
            target.getContactListLiveData().setValue(new ArrayList<>(contacts));
            target.getContactCount().setValue(contacts.size());
            target.getGroupedContacts().setValue(group(contacts, true));
            target.getSectionedContacts().setValue(group(contacts, false));
        }
    }

    /** The contacts by the initial of their name, or by their status. */
    private static Map<String, ArrayList<DataRow>> group(List<DataRow> contacts, boolean byInitial) {
        // TreeMap sorts the keys: "#" comes before "A", and the status sections come in the order
        // accepted, pending, sent.
        Map<String, ArrayList<DataRow>> groups = new TreeMap<>();
        for (DataRow contact : contacts) {
            // Upper-casing puts "smith" and "Smith" under "S". Within a group the rows keep their
            // input order, which is by name then first name.
            String name = contact.getString("name").toUpperCase();
            String key = byInitial ? (name.isEmpty() ? "#" : name.substring(0, 1)) : contact.getString("status");
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            groups.get(key).add(contact);
        }
        return groups;
    }

    public ArrayList<DataRow> getAllContacts() {
        return new ArrayList<>(AnalyticsTracker.Db.queryList("SELECT * FROM contact WHERE eventid = ?",
                EventManager.getInstance().getEventId()));
    }

    /** The contacts by name, then first name. */
    public List<DataRow> getDefaultSortedContacts() {
        return AnalyticsTracker.Db.queryList("SELECT * FROM contact WHERE eventid = ? ORDER BY name, firstname",
                EventManager.getInstance().getEventId());
    }

    public int getContactCount() {
        return AnalyticsTracker.Db.count("contact", "eventid", EventManager.getInstance().getEventId());
    }

    /** Whether contacts of the event are stored, so they can be shown without a connection. */
    public boolean isDataLoaded() {
        // An event whose download returned no contacts also reads as not loaded.
        return getContactCount() > 0;
    }

    /** Whether someone's request waits for this device's answer. */
    public boolean hasPendingRequests() {
        // Any stored row of the event with status "pending" counts. Only ids are read.
        return !AnalyticsTracker.Db.queryList("SELECT id FROM contact WHERE eventid = ? AND status = ?",
                EventManager.getInstance().getEventId(), "pending").isEmpty();
    }

    /** The contacts the screen has selected; the screen fills it. */
    public ArrayList<DataRow> getSelectedContacts() {
        // The live list, not a copy. Changes the screen makes are seen here.
        return selectedContacts;
    }

    /** Whether the app may write to the contact book. */
    public boolean checkPermission(Context context) {
        // Checked against the given context. hasPermission passes the application context.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission() {
        return checkPermission(context);
    }

    public boolean isConnected() {
        return DeviceUtils.isConnected(context);
    }

    /** The device's location, sent with the next downloads. */
    public void updateLocation(Location location) {
        this.location = location;
    }

    /** Whether a download is on its way; set when one starts, cleared by its failure or by the caller. */
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
