/*
 * Exposes the call log to the UI as Room LiveData, which refreshes itself on each table change,
 * and deletes single calls on the IO dispatcher inside viewModelScope.
 */
package com.zenlalin.knowncalls

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.CallLogEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CallLogViewModel(application: Application) : AndroidViewModel(application) {
    private val callLogDao = AppDatabase.getInstance(application).callLogDao()

    /**
     * The logged calls, newest first.
     */
    val all: LiveData<List<CallLogEntity>> = callLogDao.getAll()

    fun deleteItem(entity: CallLogEntity) {
        // The delete runs off the main thread; the LiveData from all then emits the shortened list
        // on its own.
        viewModelScope.launch(Dispatchers.IO) { callLogDao.delete(entity) }
    }

    /**
     * The region and provider feature's purchase check, like MainActivity's
     * isRegionAndProviderFeatureEnabled.
     */
    fun isProviderAndRegionInfoEnabled(): Boolean {
        return false
    }
}
