/*
 * The activity registers one listener through setOnSignRequestListener, and screens start signing
 * through onSignRequest. Dialog visibility, the identity-document callback, the edited patient and
 * the continue flag are flows that the dialogs collect. The listener must be registered before any
 * request, or the request is dropped.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the document signing sequence shared by the activity: the request to sign goes to the
 * listener SetIdentityDocumentDialogs registers, which asks for missing identity documents
 * (showSetIdDialog, editUserId) before the sign dialog (showSignDocsDialog) opens.
 */
class SignDocsViewModel(application: Application) : AndroidViewModel(application) {
    private val _showSignDocsDialog = MutableStateFlow(false)
    val showSignDocsDialog: StateFlow<Boolean> = _showSignDocsDialog.asStateFlow()

    private val _showSetIdDialog = MutableStateFlow(false)
    val showSetIdDialog: StateFlow<Boolean> = _showSetIdDialog.asStateFlow()

    /** The identity document asked for is the main user's, signing for a minor. */
    private val _legalPersonMode = MutableStateFlow(false)
    val legalPersonMode: StateFlow<Boolean> = _legalPersonMode.asStateFlow()

    /** Run when the user accepts to fill in the identity document. */
    private val _onSetIdentityDoc = MutableStateFlow<(() -> Unit)?>(null)
    val onSetIdentityDoc: StateFlow<(() -> Unit)?> = _onSetIdentityDoc.asStateFlow()

    private val _continueSignDocs = MutableStateFlow(false)
    val continueSignDocs: StateFlow<Boolean> = _continueSignDocs.asStateFlow()

    /** The patient whose identity document is being edited; 0 closes the document screen, null is idle. */
    private val _editUserId = MutableStateFlow<Int?>(null)
    val editUserId: StateFlow<Int?> = _editUserId.asStateFlow()

    /** Signing is for the active patient (booking, receptions) rather than the profile's current user. */
    private val _isActiveUserMode = MutableStateFlow(false)
    val isActiveUserMode: StateFlow<Boolean> = _isActiveUserMode.asStateFlow()

    /**
     * A single slot, so the latest registration replaces any earlier listener.
     */
    private var onSignRequestListener: (() -> Unit)? = null

    fun setActiveUserMode(activeUserMode: Boolean) {
        _isActiveUserMode.value = activeUserMode
    }

    fun setOnSignRequestListener(listener: () -> Unit) {
        onSignRequestListener = listener
    }

    fun onSignRequest() {
        // Does nothing when no listener has been registered yet.
        onSignRequestListener?.invoke()
    }

    /**
     * in_cycle marks a call from the signing sequence itself; the dialog opens the same way.
     */
    fun setShowSignDocsDialog(show: Boolean = true, in_cycle: Boolean = false) {
        // in_cycle is not read, so both kinds of call only set the visibility flag.
        _showSignDocsDialog.value = show
    }

    /**
     * Hiding keeps the accept callback, so a caller that hides the dialog first can still run it.
     */
    fun setShowSetIdDialog(show: Boolean, legalPersonMode: Boolean = false, onAccept: (() -> Unit)? = null) {
        if (show) {
            _legalPersonMode.value = legalPersonMode
            // Showing with no onAccept stores null, clearing any callback left from an earlier
            // show.
            _onSetIdentityDoc.value = onAccept
        }
        _showSetIdDialog.value = show
    }

    fun setContinueSignDocs(continueSignDocs: Boolean) {
        _continueSignDocs.value = continueSignDocs
    }

    fun setEditUserIdentityDoc(userId: Int?) {
        // A null id returns the screen to idle, which differs from the 0 set by
        // unsetEditUserIdentityDoc.
        _editUserId.value = userId
    }

    fun unsetEditUserIdentityDoc() {
        _editUserId.value = 0
    }
}
