package com.melvovio.app.modules.networking.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.utils.TCObject

/**
 * What NetworkingManager reports to: besides the request outcomes (events), the number of contacts
 * exchanged with the badge and the pending and accepted contacts by the initial of their name.
 */
interface DiscoverViewModelApi : ContactRequestHandler {
    /**
     * The size of the last badge-source download, whatever the contacts' statuses. It is set on
     * every successful badge load.
     */
    val badgeCount: MutableLiveData<Int>
    /**
     * Both sources post here, so whichever load answers last is shown.
     */
    val pendingContacts: MutableLiveData<Map<String, List<TCObject>>>
    val acceptedContacts: MutableLiveData<Map<String, List<TCObject>>>

    fun release()

    fun attach(lifecycleOwner: LifecycleOwner)

    fun detach(lifecycle: Lifecycle)

    fun clearPresenter()
}
