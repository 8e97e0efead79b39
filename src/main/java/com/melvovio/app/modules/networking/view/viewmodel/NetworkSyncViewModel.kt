/*
 * Forwards sync queries and commands from the UI to a SyncRepository and acts as the
 * ResultCallback for the syncs it starts. Each result string the repository reports is posted into
 * a LiveData that observers get through getResult().
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.ResultCallback
import com.melvovio.app.modules.sync.data.SyncRepository

class NetworkSyncViewModel constructor(application: Application) : AndroidViewModel(application), ResultCallback {

    private val repository: SyncRepository = SyncRepository(application)
    /**
     * Receives every sync result delivered to onResult and is handed out directly by getResult().
     */
    private val result: MutableLiveData<String> = MutableLiveData()

    fun hasUnsynced(): Boolean {
        return repository.hasUnsynced()
    }

    fun isSyncing(): Boolean {
        return repository.isSyncing()
    }

    fun startSync(discoverable: Boolean) {
        // Passes this view model as the callback, so the outcome of this sync ends up in result.
        repository.sync(this, discoverable)
    }

    fun isOnline(): Boolean {
        // The context comes from the TCApplication singleton rather than from the application
        // passed to the constructor.
        val app: Application = TCApplication.getInstance()
        val context: Context = app.getApplicationContext()
        return repository.isOnline(context)
    }

    fun getResult(): MutableLiveData<String> {
        return result
    }

    fun setAutoSync(sync: Boolean) {
        repository.setAutoSync(sync)
    }

    override fun onResult(result: String) {
        // postValue may be called from any thread, and if several values are posted before the
        // main thread runs, observers see only the last one.
        this.result.postValue(result)
    }


}
