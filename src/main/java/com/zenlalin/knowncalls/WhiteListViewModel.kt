/*
 * Writes white-list entries for the UI. Each insert is launched on the IO dispatcher in
 * viewModelScope, so callers never block and unfinished work ends with the view model.
 */
package com.zenlalin.knowncalls

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.WhiteListEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WhiteListViewModel(application: Application) : AndroidViewModel(application) {
    private val whiteListDao = AppDatabase.getInstance(application).whiteListDao()

    fun insertItem(entity: WhiteListEntity) {
        viewModelScope.launch(Dispatchers.IO) { whiteListDao.insert(entity) }
    }
}
