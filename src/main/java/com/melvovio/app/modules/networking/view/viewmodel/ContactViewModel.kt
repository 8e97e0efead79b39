/*
 * Connects a contact presenter to the inherited repository. The presenter is held only through a
 * weak reference. The view model registers itself with the repository as observer, listener and
 * callback. It forwards results such as saved files and contact views to the presenter. It turns
 * each value posted to the events LiveData into a presenter message or a presenter view update. It
 * also writes batches of contact-provider operations to the device contact book. attachPresenter
 * must run before any method that reads presenterRef, because that field is lateinit.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.ContentProviderOperation
import android.location.Location
import android.provider.ContactsContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.ContactPresenter
import com.melvovio.app.modules.networking.helper.ContactViewContract
import com.melvovio.app.modules.networking.helper.ServiceResponse
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.LocationHelper
import java.io.File
import java.lang.ref.WeakReference

class ContactViewModel(application: Application) : BaseViewModel(application), ContactViewContract {


    /**
     * Holds either a String code or a ServiceResponse. dispatchEvent branches on the type, and any
     * other type is ignored.
     */
    private val events = MutableLiveData<Any>()
    /**
     * These four holders are never assigned in this class. The contract getters below return the
     * MutableLiveData objects themselves, so callers can post to them.
     */
    private val groupedContacts = MutableLiveData<MutableMap<String, ArrayList<DataRow>>>()
    private val sectionedContacts = MutableLiveData<MutableMap<String, ArrayList<DataRow>>>()
    private val contactCount = MutableLiveData<Int>()
    private val contactList = MutableLiveData<MutableList<DataRow>>()
    /**
     * Reading this before attachPresenter throws UninitializedPropertyAccessException. Once the
     * presenter is collected or cleared, get() returns null and every presenter call below is
     * skipped.
     */
    private lateinit var presenterRef: WeakReference<ContactPresenter>

    /**
     * Adds two registrations. releaseListener undoes only the observer one, not the attached
     * listener.
     */
    fun startObserving() {
        repository.addObserver(this)
        repository.attachListener(this)
    }



    /**
     * Pairs with stopListening, which removes the same listener and stops the same sync.
     */
    fun startListening() {
        repository.addListener(this)
        repository.startSync(this)
    }

    fun stopListening() {
        repository.removeListener(this)
        repository.stopSync(this)
    }



    /**
     * Undoes the listener added by registerForUpdates and stops sync. It does not remove the
     * observer added by startObserving.
     */
    fun releaseResources() {
        stopListeningForContacts()
        repository.stopSync(this)
    }

    fun registerListeners() {
        repository.registerCallback(this)
        repository.addCallback(this)
    }
    fun refresh() {
        // The location request starts before contacts load. Its result reaches the repository only
        // through the callback in fetchLocation.
        fetchLocation()
        repository.loadContacts(this)
    }




    fun releaseListener() {
        repository.removeObserver(this)
    }

    fun attachPresenter(
        lifecycleOwner: LifecycleOwner,
        contactPresenter: ContactPresenter
    ) {
        // The reference must be set before observing, because LiveData hands an active observer
        // the current value at once, and dispatchEvent reads presenterRef.
        this.presenterRef = WeakReference(contactPresenter)
        observeData(lifecycleOwner)
        events.observe(lifecycleOwner) { event ->
            dispatchEvent(event)
        }
    }

    fun clearPresenter() {
        // Clears only the referent and keeps the WeakReference, so later presenter calls become
        // no-ops instead of throwing.
        this.presenterRef.clear()
    }

    override fun onContactsCleared() {

    }

    override fun onFileSaved(file: File) {
        presenterRef.get()?.onFileSaved(file);
    }


    fun getSelectedContacts(): ArrayList<DataRow> {
        return repository.selectedContacts
    }

    fun hasPendingRequests(): Boolean {
        return repository.hasPendingRequests()
    }

    fun hasContactsPermission(): Boolean {
        // Both the repository flag and the check against the application context must pass for
        // this to return true.
        return repository.hasPermission() && repository.checkPermission(TCApplication.getInstance().applicationContext)
    }

    private fun isDataLoaded(): Boolean {
        return repository.isDataLoaded()
    }

    fun getAllContacts(): ArrayList<DataRow> {
        return repository.getAllContacts()
    }

    fun getTotalContactCount(): Int {
        return repository.contactCount
    }

    fun addContact(contact: DataRow) {
        repository.addContact(this, contact)
    }

    override fun applyContactOperations(providerOperation: ArrayList<ContentProviderOperation>) {
        try {
            // With no application context, the method returns without logging or showing a
            // message.
            val context = TCApplication.getInstance().applicationContext ?: return
            // All operations run as one batch. One failing operation throws, and the catch below
            // logs it and tells the presenter.
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, providerOperation)
            // Logs one line per batch result with its count and URI.
            for (result in results) {
                AppLogger.Logger.log(
                    "Add To Contact Book",
                    "Result : " + result.count + " : " + result.uri
                )
            }
        } catch (e: Exception) {
            AppLogger.Logger.log("Networking", "Failed to write to contact book : " + e.message)
            // Uses the non-dismissal form, so the presenter gets only the message key.
            showMessage("general_alert_message_something_wrong", false, false)
        }
    }

    fun fetchContactsWithLoading() {
        // The loading message is shown before the fetch starts, through the same non-dismissal
        // path as the error messages.
        showMessage("general_alert_message_loading", false, false)
        repository.fetchContacts(this)
    }

    fun deleteContact(contact: DataRow) {
        repository.deleteContact(this, contact)
    }

    fun observeData(lifecycleOwner: LifecycleOwner) {
        observeEvents(lifecycleOwner)
    }

    override fun getContactCount(): MutableLiveData<Int> {
        return contactCount
    }

    override fun getSectionedContacts(): MutableLiveData<MutableMap<String, ArrayList<DataRow>>> {
        return sectionedContacts
    }


    override fun getGroupedContacts(): MutableLiveData<MutableMap<String, ArrayList<DataRow>>> {
        return groupedContacts
    }


    override fun getContactListLiveData(): MutableLiveData<MutableList<DataRow>> {
        return contactList
    }

    override fun getEvents(): MutableLiveData<Any> {
        return events
    }


    /**
     * Strings must match exactly. Unknown strings fall through and do nothing. For example,
     * ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE goes to showConnectionError(true, true),
     * which calls presenter.showMessage with the connection key and true.
     */
    private fun dispatchEvent(data: Any) {
        if (data is String) {
            if (data == "DOWNLOAD_REGISTRANT_SUCCESS") {
               onDownloadRegistrantSuccess()
                return
            }
            if (data == "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE") {
                showConnectionError(true, true)
                return
            }
            if (data == "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", true, true)
                return
            }
            if (data == "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE") {
                // Each of the three discover errors hides the presenter's progress before showing
                // its message.
                hidePresenterProgress()
                showConnectionError(false, false)
                return
            }
            if (data == "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT") {
                hidePresenterProgress()
                showMessage("networking_msg_no_contact_discover", false, false)
                return
            }
            if (data == "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN") {
                hidePresenterProgress()
                showMessage("general_alert_message_something_wrong", false, false)
                return
            }
            if (data == "ERROR_CONTACT_DELETE_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
                return
            }
            if (data == "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE") {
                showConnectionError(true, false)
                return
            }
            if (data == "ERROR_CANCEL_REQUEST_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
                return
            }
            if (data == "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE") {
                showConnectionError(true, false)
                return
            }
            if (data == "ERROR_EXPORT_TO_EMAIL") {
                showMessage("general_alert_message_something_wrong", false, false)
                return
            }
            if (data == "ERROR_UNKNOWN") {
                showMessage("general_alert_message_something_wrong", false, false)
                return
            }
        } else if (data is ServiceResponse) {

            // Only these two actions are handled, and any other action is ignored. The payload is
            // cast to DataRow, so a payload of another type throws ClassCastException.
            when (data.getAction()) {
                "ERROR_CONTACT_DELETE_SUCCESS" -> {
                    onContactDeleted(data.getData() as DataRow)
                }

                "ERROR_CANCEL_REQUEST_SUCCESS" -> {
                    onRequestCancelled(data.getData() as DataRow)
                }
            }
        }
    }


    /**
     * isSuccess is only passed on when isDismissal is true. Otherwise the one-argument showMessage
     * is called.
     */
    private fun showMessage(stringKey: String, isDismissal: Boolean, isSuccess: Boolean) {
        if (isDismissal) {
            presenterRef.get()?.showMessage(stringKey, isSuccess)
        } else {
            presenterRef.get()?.showMessage(stringKey)
        }
    }

    fun onLifecycleEvent(lifecycle: Lifecycle) {
        // Goes through handleLifecycle to attachLifecycle, adding nothing else.
        handleLifecycle(lifecycle)
    }

    fun handleLifecycle(lifecycle: Lifecycle) {
        attachLifecycle(lifecycle)
    }

    private fun onDownloadRegistrantSuccess() {
        // Loading is cleared first. refreshView(true) then registers for updates instead of asking
        // the repository to refresh.
        setLoading(false)
        refreshView(true)
    }

    fun refreshView(usingCache: Boolean) {
        // Picks the view state. When connected, only loading is shown. When offline with data
        // loaded, loading is shown plus the default-sorted cached contacts. Otherwise the
        // permission state is shown.
        if (isConnected()) {
            presenterRef.get()?.showLoading()
        } else if (isDataLoaded()) {
            presenterRef.get()?.showLoading()
            presenterRef.get()?.showContacts(
                "SORT_DEFAULT",
                getDefaultSortedContacts()
            )
        } else {

            presenterRef.get()?.showPermissionState(
                hasContactsPermission())
        }

        // With usingCache true, the method only registers for updates. With false, it also calls
        // refreshContacts. For example, offline with loaded data and usingCache false gives
        // showLoading, showContacts, showLoading, then refreshContacts.
        if (usingCache) {
            registerForUpdates()
            return
        }
        presenterRef.get()?.showLoading()
        repository.refreshContacts(this)
    }

    private fun setLoading(isLoading: Boolean) {
        repository.setLoading(isLoading)
    }

    /**
     * As in showMessage, isSuccess is only passed on when isDismissal is true.
     */
    private fun showConnectionError(
        isDismissal: Boolean,
        isSuccess: Boolean
    ) {
        if (isDismissal) {
            presenterRef.get()?.showMessage(
                "general_alert_message_please_check_your_connection", isSuccess
            )
            return
        }
        presenterRef.get()?.showMessage(
            "general_alert_message_please_check_your_connection"
        )


    }


    private fun registerForUpdates() {
        // Pairs with stopListeningForContacts, which releaseResources calls.
        repository.registerListener(this)
    }

    private fun isConnected(): Boolean {
        return repository.isConnected
    }

    private fun hidePresenterProgress() {
        presenterRef.get()?.hideProgress()
    }

    private fun stopListeningForContacts() {
        repository.unregisterListener(this)
    }

    private fun getDefaultSortedContacts(): List<DataRow> {
        return repository.defaultSortedContacts

    }

    private fun onContactDeleted(itemData: DataRow) {
        presenterRef.get()?.showContactDeleted(itemData)
    }

    private fun onRequestCancelled(itemData: DataRow) {
        presenterRef.get()?.showRequestCancelled(itemData)
    }

    private fun fetchLocation() {

        // Exceptions thrown while starting the location request are logged and not rethrown, so
        // refresh still goes on to loadContacts.
        try {
            LocationHelper().requestLocation(
                getApplication(),
                object : LocationHelper.LocationListener {
                    override fun onLocationReceived(location: Location?) {
                        // A null location is dropped.
                        if (location != null) {
                            // The location is passed to the repository only while a presenter is
                            // still attached.
                            if(presenterRef.get() == null) {
                                return
                            }
                            repository.updateLocation(location)
                        }
                    }

                })
        } catch (e: Exception) {
            AppLogger.Logger.log("Networking", "Error while getting location ${e.message}")
        }

    }

}
