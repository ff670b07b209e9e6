package com.PelvoVia.General.Service

import com.PelvoVia.General.Utils.Utils

/**
 * Refreshes the upload notification of SyncSpRecordIService every second while it runs, and
 * removes it once the service has stopped.
 */
class ProgressUpdater(private val service: SyncSpRecordIService) : Runnable {
    override fun run() {
        if (!SyncSpRecordIService.isRunning()) {
            service.mHandler.removeCallbacks(this)
            service.mNotificationManager.cancel(service.mNotificationId)
            return
        }
        service.mBuilder.setContentTitle(service.title)
        if (service.mCount > 0) {
            service.mBuilder.setContentText(String.format(service.mCloudCountText, service.mProcessedCount, service.mCount))
                    .setProgress(100, Utils.getPercentageProgress(service.mCount, service.mProcessedCount), true)
        } else {
            service.mBuilder.setContentText(null).setProgress(100, 0, true)
        }
        service.mNotificationManager.notify(service.mNotificationId, service.mBuilder.build())
        service.mHandler.postDelayed(this, 1000)
    }
}
