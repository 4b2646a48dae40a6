package ru.jalnezo.simedpatientcommon.core

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppStateViewModel(application: Application): AndroidViewModel(application) {

    /**
     * All start as true or null, so navigation begins unlocked.
     */
    private val _navDrawerGesturesEnabled = MutableStateFlow(true)
    private val _navMenuEnabled = MutableStateFlow(true)
    private val _navLockMessage = MutableStateFlow<String?>(null)

    val navDrawerGesturesEnabled: StateFlow<Boolean> = _navDrawerGesturesEnabled.asStateFlow()
    val navMenuEnabled: StateFlow<Boolean> = _navMenuEnabled.asStateFlow()
    val navLockMessage: StateFlow<String?> = _navLockMessage.asStateFlow()

    /**
     * Разрешить/запретить жесты бокового меню.
     */
    fun setNavDrawerGesturesEnabled(on: Boolean) {
        _navDrawerGesturesEnabled.value = on
    }

    /**
     * Разрешить/запретить взаимодействие с нижней навигацией.
     */
    fun setNavMenuEnabled(on: Boolean) {
        _navMenuEnabled.value = on
    }

    /**
     * Блокировка взаимодействий.
     * Отключает взаимодействие с жестами бокового меню и кнопками нижней навигации.
     *
     * on true - включить блокировку.
     * @param on если true, включить блокировку.
     * @param lockMessage причина блокировки.
     */
    fun lockNavMenu(on: Boolean, lockMessage: String? = null) {
        // Locking turns off both drawer gestures and the bottom menu; unlocking turns both back
        // on, even if either was disabled separately before.
        _navDrawerGesturesEnabled.value = !on
        _navMenuEnabled.value = !on
        // The message is kept only while locked; unlocking clears it even if one is passed.
        _navLockMessage.value = if (on) lockMessage else null
    }
}
