/*
 * Relays discovery-screen contact actions to the networking manager and turns the events posted
 * back on events into presenter calls. bind stores the presenter weakly, registers lifecycle
 * observation and subscribes eventsObserver, and unbind undoes these steps; bind must run before
 * anything touches the presenter, since discoverPresenter is lateinit. The mode field decides, in
 * each request method and in contactList, whether the badge variant of a manager call is used, and
 * it gates the two badge error strings in handleContact. An event is either a plain String error
 * code or a ServiceResponse whose code selects a success or failure callback for the contact in
 * data.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.melvovio.app.modules.networking.helper.DiscoverPresenter
import com.melvovio.app.modules.networking.helper.DiscoverViewModelApi
import com.melvovio.app.modules.networking.helper.ServiceResponse
import com.melvovio.app.utils.TCObject
import java.lang.ref.WeakReference

class DiscoverViewModel(
    application: Application,
) : BaseViewModel(application), DiscoverViewModelApi {
    private var handler: Handler? = null
    /**
     * Held weakly so the view model does not keep the presenter alive; every presenter call goes
     * through get()?, so once the presenter is collected, messages and callbacks are dropped
     * without error. Reading it before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var discoverPresenter: WeakReference<DiscoverPresenter>

    // 2 selects the badge variants of the manager calls
    private var mode = 1

    override val events = MutableLiveData<Any>()
    override val badgeCount = MutableLiveData<Int>()
    override val pendingContacts = MutableLiveData<Map<String, List<TCObject>>>()
    override val acceptedContacts = MutableLiveData<Map<String, List<TCObject>>>()
    /**
     * Kept in a field so that unbind removes the same observer instance that bind added.
     */
    private val eventsObserver = Observer<Any> { event -> handleContact(event) }

    override fun release() {}

    fun reset() {}

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun bind(lifecycleOwner: LifecycleOwner, discoverPresenter: DiscoverPresenter) {
        this.discoverPresenter = WeakReference(discoverPresenter)
        attach(lifecycleOwner)
        // Events are delivered only while the owner's lifecycle is at least started, and LiveData
        // drops the observer when the owner is destroyed.
        events.observe(lifecycleOwner, eventsObserver)
    }

    fun unbind(lifecycle: Lifecycle) {
        detach(lifecycle)
        events.removeObserver(eventsObserver)
        clearPending()
        // A null token removes every pending callback and message; the safe call skips this while
        // handler is null.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun attach(lifecycleOwner: LifecycleOwner) {
        addLifecycleObserver(lifecycleOwner)
    }

    override fun detach(lifecycle: Lifecycle) {
        removeLifecycleObserver(lifecycle)
    }

    override fun clearPresenter() {
        // Only clears the referent, so later presenter calls become no-ops; it still throws if
        // bind never ran.
        discoverPresenter.clear()
    }

    fun requestContacts() {
        networkingManager().requestContacts(this)
    }

    fun onContactSelected(contact: TCObject) {
        // A contact with no status gets the default and takes the send branch; only the exact
        // value "pending" accepts the request.
        val status = contact.getString("status", "")
        if ("pending" == status) {
            networkingManager().acceptRequest(this, contact)
        } else {
            networkingManager().sendRequest(this, contact)
        }
    }

    fun sendContactRequest() {
        // A mode of 2 picks the badge call; any other value, including the initial 1, uses the
        // standard call.
        if (2 == mode) networkingManager().sendContactRequestForBadge(this) else networkingManager().sendContactRequest(this)
    }

    fun acceptContactRequest() {
        if (2 == mode) networkingManager().acceptContactRequestForBadge(this) else networkingManager().acceptContactRequest(this)
    }

    fun requestPendingList() {
        if (2 == mode) networkingManager().requestPendingListForBadge(this) else networkingManager().requestPendingList(this)
    }

    fun requestAcceptedList() {
        if (2 == mode) networkingManager().requestAcceptedListForBadge(this) else networkingManager().requestAcceptedList(this)
    }

    /**
     * Computed on each read, so switching mode changes which list is returned.
     */
    val contactList: ArrayList<TCObject>
        get() = if (2 == mode) networkingManager().getBadgeContactList() else networkingManager().getContactList()

    fun hasPendingRequests(): Boolean {
        return networkingManager().hasPendingRequests()
    }

    /**
     * The two badge error strings show a message only in mode 2, while "ERROR_UNKNOWN" shows one
     * in every mode; unmatched strings, unmatched codes and other types are ignored.
     */
    private fun handleContact(contact: Any?) {
        if (contact is String) {
            if (contact == "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE") {
                if (2 == mode) {
                    showConnectionError(true, false)
                }
            } else if (contact == "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN") {
                if (2 == mode) {
                    showErrorMessage("general_alert_message_something_wrong", false, false)
                }
            } else if (contact == "ERROR_UNKNOWN") {
                showErrorMessage("general_alert_message_something_wrong", false, false)
            }
        } else if (contact is ServiceResponse) {
            // Example: code "ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" shows the connection
            // message, then passes data to onRequestFailed. data must be a TCObject or the cast
            // throws ClassCastException.
            val event: String? = contact.code
            if ("ERROR_SENT_REQUEST_SUCCESS" == event) {
                notifySentSuccess(contact.data as TCObject)
            } else if ("ERROR_ACCEPT_REQUEST_SUCCESS" == event) {
                notifyAcceptSuccess(contact.data as TCObject)
            } else if ("ERROR_SENT_REQUEST_UNKNOWN" == event) {
                showErrorMessage("general_alert_message_something_wrong", false, false)
                notifySentFailure(contact.data as TCObject)
            } else if ("ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" == event) {
                showConnectionError(true, false)
                notifyAcceptFailure(contact.data as TCObject)
            } else if ("ERROR_ACCEPT_REQUEST_UNKNOWN" == event) {
                showErrorMessage("general_alert_message_something_wrong", false, false)
                notifyAcceptFailure(contact.data as TCObject)
            } else if ("ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE" == event) {
                showConnectionError(true, false)
                notifySentFailure(contact.data as TCObject)
            }
        }
    }

    /**
     * withAction picks the two-argument showMessage carrying action; the callers here always pass
     * false, so the one-argument form runs.
     */
    private fun showErrorMessage(message: String, withAction: Boolean, action: Boolean) {
        if (withAction) {
            discoverPresenter.get()?.showMessage(message, action)
        } else {
            discoverPresenter.get()?.showMessage(message)
        }
    }

    /**
     * The callers here pass withAction true and action false, so the presenter gets the connection
     * message together with action false.
     */
    private fun showConnectionError(withAction: Boolean, action: Boolean) {
        if (withAction) {
            discoverPresenter.get()?.showMessage("general_alert_message_please_check_your_connection", action)
        } else {
            discoverPresenter.get()?.showMessage("general_alert_message_please_check_your_connection")
        }
    }

    private fun notifyAcceptSuccess(contact: TCObject) {
        discoverPresenter.get()?.onRequestAccepted(contact)
    }

    private fun notifyAcceptFailure(contact: TCObject) {
        discoverPresenter.get()?.onRequestFailed(contact)
    }

    /**
     * Send failures and accept failures both reach onRequestFailed, so that call alone does not
     * say which request failed.
     */
    private fun notifySentFailure(contact: TCObject) {
        discoverPresenter.get()?.onRequestFailed(contact)
    }

    private fun notifySentSuccess(contact: TCObject) {
        discoverPresenter.get()?.onRequestSent(contact)
    }

    @Synchronized
    private fun clearPending() {}
}
