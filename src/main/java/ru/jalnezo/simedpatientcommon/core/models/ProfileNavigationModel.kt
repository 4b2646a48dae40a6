package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel навигации внутри раздела "Профиль".
 * Используется для запоминания экрана, который был открыт в разделе.
 */
class ProfileNavigationModel(application: Application) : AndroidViewModel(application) {

    /**
     * The default "profile" is the section's root screen, and resetDestination returns to this
     * same value.
     */
    private val _startDestination = MutableStateFlow("profile")
    val startDestination: StateFlow<String> = _startDestination.asStateFlow()

    /**
     * Сохранить текущий экран профиля.
     */
    fun rememberDestination(dest: String) {
        // Any string is accepted; it must match a route known to the profile navigation graph.
        _startDestination.value = dest
    }

    /**
     * Сбросить состояние на стартовый экран профиля.
     */
    fun resetDestination() {
        _startDestination.value = "profile"
    }
}
