package com.PelvoVia.General.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.PelvoVia.General.Service.deprecated.SyncGoogleDriveIService

/**
 * Target of the stop buttons on the cloud sync notifications.
 */
class CloudReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SYNC_SERVICE_INTERRUPTED -> SyncGoogleDriveIService.interruptService()
        }
    }

    companion object {
        const val ACTION_SYNC_SERVICE_INTERRUPTED = "com.PelvoVia.General.Receiver.action.SYNC_SERVICE_INTERRUPTED"
    }
}
