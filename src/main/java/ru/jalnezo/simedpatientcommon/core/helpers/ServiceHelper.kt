/*
 * Thin wrappers around the Context and ActivityManager service calls, keyed by the service class.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Starts, stops and checks the app's own background services.
 */
object ServiceHelper {
    @JvmStatic
    fun StartService(context: Context, serviceClass: Class<out Service>, extras: Bundle?) {
        val intent = Intent(context, serviceClass)
        extras?.let { intent.putExtras(it) }
        // From Android O, starting a service while the app is in the background throws
        // IllegalStateException.
        context.startService(intent)
    }

    @JvmStatic
    fun StopService(context: Context, serviceClass: Class<out Service>) {
        context.stopService(Intent(context, serviceClass))
    }

    /** getRunningServices still lists the caller's own services. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun ServiceIsStarted(context: Context, serviceClass: Class<out Service>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A service is treated as running when any running service has the same fully qualified
        // class name.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
