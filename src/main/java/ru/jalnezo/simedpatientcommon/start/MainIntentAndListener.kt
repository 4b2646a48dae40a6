/*
 * A base activity that asks for notification permission and builds its UI on creation, and starts
 * and stops ActionsService with the activity's visible lifetime. Subclasses override initUI to
 * supply content; by default it shows an empty Box.
 */
package ru.jalnezo.simedpatientcommon.start

import android.Manifest
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.core.app.ActivityCompat

import ru.jalnezo.simedpatientcommon.core.actions.ActionsService

import senatorov.roman.simedpatient_security.PinCompatActivity

open class MainIntentAndListener : PinCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermission()
        initUI()
    }

    protected open fun initUI() {
        setContent { Box { } }
    }

    override fun onStart() {
        super.onStart()
        // This is paired with stop() in onStop, so the service runs only while the activity is
        // started.
        with(ActionsService.instance) { start() }
    }

    override fun onStop() {
        super.onStop()
        with(ActionsService.instance) { stop() }
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
        )
    }
}
