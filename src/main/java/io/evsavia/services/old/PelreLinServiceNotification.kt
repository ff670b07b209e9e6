/*
 * Adds notifications to the call recorder service. When recording starts, the service moves to the
 * foreground with the subclass's ok notification. On a recorder error it leaves the foreground and
 * posts the error notification under the same id.
 */
package io.evsavia.services.old

import io.evsavia.notifications.INotification
import io.evsavia.services.processing.ProcessingBaseNotification

import org.jetbrains.anko.notificationManager

abstract class PelreLinServiceNotification : CallRecorderServiceBaseV3() {

    // startForeground refuses 0; this is the call recording notification's id.
    private var notifyDefId = ProcessingBaseNotification.NOTIFY_ID

    override fun onStartRecord() {
        super.onStartRecord()
        startForeground(notifyDefId, getNotificationOk().build())
    }

    override fun onRecorderError(e: Exception) {
        super.onRecorderError(e)
        // Passing true removes the foreground notification before the error notification takes its
        // place.
        stopForeground(true)
        notificationManager.notify(notifyDefId, getNotificationErr().build())
    }

    fun updateNotification() {
        notificationManager.notify(notifyDefId, getNotificationOk().build())
    }


    fun getNotifyDefId(): Int = notifyDefId

    abstract fun getNotificationOk(): INotification<*>
    abstract fun getNotificationErr() : INotification<*>

}
