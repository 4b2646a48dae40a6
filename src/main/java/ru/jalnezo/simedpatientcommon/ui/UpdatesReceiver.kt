/*
 * Keeps a broadcast receiver for one intent action registered only while the lifecycle is resumed,
 * and passes each matching broadcast to onReceive. It registers on every ON_RESUME and unregisters
 * on every ON_PAUSE, so the two calls must alternate.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun UpdatesReceiver(intent: String, onReceive: () -> Unit, onResume: () -> Unit) {
    val context = LocalContext.current
    var isFirstResume by remember { mutableStateOf(true) }
    // remember keeps one receiver instance across recompositions, so the object unregistered on
    // pause is the same one registered on resume.
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onReceive()
            }
        }
    }
    // Удаляем приёмник
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { context.unregisterReceiver(updatesReceiver) }
    // Регистрируем приёмник события обновления данных;
    // onResume вызывается при всех возобновлениях, кроме первого
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to this receiver.
        ContextCompat.registerReceiver(context, updatesReceiver, IntentFilter(intent), ContextCompat.RECEIVER_NOT_EXPORTED)
        if (isFirstResume) isFirstResume = false else onResume()
    }
}
