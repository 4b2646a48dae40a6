/*
 * Holds a flag, true at first, for whether the start page is shown; the setter and getter work on
 * the StateFlow's current value.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class BranchesViewModel(application:Application):AndroidViewModel(application) {
    private val _isStartPage = MutableStateFlow(true)
    fun setIsOnStartPage(on:Boolean) { _isStartPage.value = on }
    fun isOnStartPage(): Boolean  = _isStartPage.value
}
