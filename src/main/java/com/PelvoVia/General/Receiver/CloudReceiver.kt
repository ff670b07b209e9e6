package com.PelvoVia.General.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.PelvoVia.General.Service.SyncSpRecordIService
import com.PelvoVia.General.Service.deprecated.SyncGoogleDriveIService

/**
 * Target of the stop buttons on the cloud sync notifications.
 */
class CloudReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SYNC_SERVICE_INTERRUPTED -> SyncGoogleDriveIService.interruptService()
            ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD -> {
                SyncSpRecordIService.setStopRequested(true)
                com.PelvoVia.General.Service.deprecated.SyncSpRecordIService.interruptService()
            }
        }
    }

    companion object {
        const val ACTION_SYNC_SERVICE_INTERRUPTED = "com.PelvoVia.General.Receiver.action.SYNC_SERVICE_INTERRUPTED"
        const val ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD = "ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD"
    }
}
