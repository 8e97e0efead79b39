package com.melvovio.app.modules.networking.helper

import androidx.lifecycle.MutableLiveData

/**
 * The view model behind downloading a contact: its events and its release.
 */
interface DownloadContactViewModelApi {
    /**
     * Typed Any, like ContactRequestHandler's events, so a code may come with its item.
     */
    val events: MutableLiveData<Any>

    fun release()
}
