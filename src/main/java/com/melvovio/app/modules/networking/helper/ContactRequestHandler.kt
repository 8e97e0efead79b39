package com.melvovio.app.modules.networking.helper

import androidx.lifecycle.MutableLiveData

/**
 * Receives the outcome of a contact request it sent or accepted: a ServiceResponse whose data is
 * the contact, posted to its events.
 */
interface ContactRequestHandler {
    /**
     * Gets one ServiceResponse on the main thread for each request sent or accepted.
     */
    val events: MutableLiveData<Any>
}
