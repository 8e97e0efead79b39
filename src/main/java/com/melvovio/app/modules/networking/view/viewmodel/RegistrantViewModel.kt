/*
 * Loads and saves registrant notes through a SyncRepository and the DB helper. getRegistrant and
 * getNote store the LiveData they return in registrantData and noteData, so those fields are only
 * usable after those calls. saveRegistrant picks a note id, writes the note locally, and then
 * queues the same record with repository.schedule.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.sync.data.SyncRepository
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.db.DB
import com.melvovio.app.utils.DeviceIdProvider

class RegistrantViewModel constructor(application: Application) : AndroidViewModel(application) {

    private val repository: SyncRepository = SyncRepository(application)
    private val appContext: Context

    /**
     * Reading either lateinit field before its getter has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var registrantData: LiveData<DataRow>
    lateinit var noteData: LiveData<DataRow>

    init {
        appContext = TCApplication.getInstance()
    }

    fun getNote(typeId: String, guid: String?): LiveData<DataRow> {
        noteData = repository.getNote(typeId, guid)
        return noteData
    }

    protected fun getRepository(): SyncRepository {
        return repository
    }

    fun getRegistrant(eventId: String, id: String): LiveData<DataRow> {
        registrantData = repository.getRegistrant(eventId, id)
        return registrantData
    }

    fun hasPendingSync(): Boolean {
        return repository.hasPendingSync()
    }

    fun scheduleSync(guid: String) {
        repository.schedule {
            // The queued block marks this guid as synced when the repository runs it.
            getRepository().markSynced(guid)
        }
    }

    fun hasPendingUpload(): Boolean {
        return repository.hasPendingUpload()
    }

    fun getGuid(typeId: String): String? {
        val row = repository.findNote(typeId)
        // Returns null when there is no note for typeId, otherwise that row's "guid" value.
        return if (row == null) null else row["guid"]
    }

    fun getRegistrantForEvent(registrantId: String): DataRow {
        // Throws a NullPointerException when the current Event has no id.
        val eventId = Event.getInstance().id!!
        return repository.queryRegistrant(eventId, registrantId)
    }

    fun hasNetwork(): Boolean {
        return repository.hasNetwork()
    }

    public fun saveRegistrant(typeId: String, noteId: String?, text: String, guid: String): String {
        val deviceId = DeviceIdProvider.getDeviceId(appContext)!!

        // Get name from registrant
        val info: DataRow = DB.getFirstObject("registrant", "id", typeId)
        // For example, firstname "Ana" and name "Lee" give "Ana Lee".
        val name: String = info.get("firstname") + " " + info.get("name")
        var id = ""
        if (StringUtils.isEmpty(noteId)) {
            // New note id follows the highest stored one
            if (DB.count("note") == 0) id = "1" else {
                // "id +0" sorts ids numerically, so with ids 9 and 10 the highest is 10 and the
                // new id becomes 11. A non-numeric id makes Integer.valueOf throw.
                val note = DB.getFirstObjectOrdered("note", "id +0 DESC")
                id = (Integer.valueOf(note["id"]) + 1).toString()
            }
        } else {
            id = noteId!!
        }

        // The local insert happens first, and the scheduled saveRecord later sends the same id,
        // text, guid and device id.
        repository.insertRegistrant(id, name, text, "registrants", typeId, deviceId, guid, "100")
        repository.schedule {
            getRepository().saveRecord(
                    id, name, text, "registrant",
                    typeId, deviceId, guid, "100")
        }
        return id
    }

    fun fetchRegistrant(registrantId: String): DataRow {
        val eventId: String = Event.getInstance().id!!
        return repository.findRegistrant(eventId, registrantId)
    }

    fun createNote(typeId: String, text: String, guid: String): String {
        // A null noteId always forces a newly generated id.
        return saveRegistrant(typeId, null, text, guid)
    }
}
