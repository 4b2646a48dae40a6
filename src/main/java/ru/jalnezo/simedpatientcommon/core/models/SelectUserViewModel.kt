/*
 * The flags drive which dialog is visible. The plain fields carry settings that the sheet reads
 * when it opens. Each show call resets the settings to the given values or their defaults, so
 * settings from an earlier show never carry over.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * State of the activity-wide user picker (UserSelectDialogs): the patient sheet and the dialog that
 * waits for a patient's authorization in the clinic.
 */
class SelectUserViewModel(application: Application) : AndroidViewModel(application) {
    private val _showSelectUserDialog = MutableStateFlow(false)
    val showSelectUserDialog: StateFlow<Boolean> = _showSelectUserDialog.asStateFlow()

    private val _showAuthDialog = MutableStateFlow(false)
    val showAuthDialog: StateFlow<Boolean> = _showAuthDialog.asStateFlow()

    /** The patient whose clinic authorization the auth dialog shows. */
    var authUser = 0
        private set

    /** The pick sets the main user instead of the active patient. */
    var mainUserMode = false
        private set

    /** The current user is checked when the sheet opens. */
    var showCheckMark = false
        private set

    /** Started once a user has been picked (after the pick is applied). */
    var nextFragment: NextFragment? = null
        private set

    /**
     * The settings are read when the sheet is composed, so they are set before it is shown.
     */
    fun showSelectUser(mainUserMode: Boolean = false, showCheckMark: Boolean = false, nextFragment: NextFragment? = null) {
        this.mainUserMode = mainUserMode
        this.showCheckMark = showCheckMark
        this.nextFragment = nextFragment
        // The flag is raised last, so collectors that see true already find the new settings.
        _showSelectUserDialog.value = true
    }

    fun hideSelectUserDialog() {
        // Hiding leaves the settings in place until the next showSelectUser overwrites them.
        _showSelectUserDialog.value = false
    }

    fun showUserAuthDialog(userId: Int) {
        // authUser is set before the flag, so the dialog reads the right patient when it appears.
        authUser = userId
        _showAuthDialog.value = true
    }

    fun hideUserAuthDialog() {
        _showAuthDialog.value = false
    }
}
