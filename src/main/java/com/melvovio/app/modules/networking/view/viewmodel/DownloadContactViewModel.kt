/*
 * Holds a weak reference to whatever object bind receives, clears it in release and then calls
 * resetState, and exposes an events LiveData for the api interface.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.networking.helper.DownloadContactViewModelApi
import java.lang.ref.WeakReference

class DownloadContactViewModel(application: Application) :
    BaseViewModel(application), DownloadContactViewModelApi {

    /**
     * Assigned by bind(), so calling release() before bind() throws.
     */
    private lateinit var contactPresenter: WeakReference<Any>

    override val events = MutableLiveData<Any>()

    fun bind(contactPresenter: Any) {
        this.contactPresenter = WeakReference(contactPresenter)
    }

    override fun release() {
        contactPresenter.clear()
        resetState()
    }

    private fun resetState() {}
}
