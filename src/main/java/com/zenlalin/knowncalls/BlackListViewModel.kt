/*
 * Writes black-list entries for the UI: insertItem starts a coroutine on the IO dispatcher in
 * viewModelScope, so the caller never blocks and pending work is cancelled with the view model.
 */
package com.zenlalin.knowncalls

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.BlackListEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlackListViewModel(application: Application) : AndroidViewModel(application) {
    private val blackListDao = AppDatabase.getInstance(application).blackListDao()

    fun insertItem(entity: BlackListEntity) {
        viewModelScope.launch(Dispatchers.IO) { blackListDao.insert(entity) }
    }
}
