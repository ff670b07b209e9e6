package com.PelvoVia.General.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.PelvoVia.General.Service.SyncSpRecordIService

/**
 * Takes the "stop" buttons of the cloud sync notifications.
 */
class CloudReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD" -> {
                SyncSpRecordIService.setStopRequested(true)
                com.PelvoVia.General.Service.deprecated.SyncSpRecordIService.interruptService()
            }
        }
    }
}
