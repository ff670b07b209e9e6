package io.evsavia.services.processing

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import io.evsavia.notifications.INotification
import io.evsavia.recorder.base.RecorderBase

/**
 * Shows the state of the recording in the notification the service is in the foreground with:
 * waiting (manual mode or the pause before recording), recording, or the error.
 */
abstract class ProcessingBaseNotification(service: Service) : ProcessingBase(service) {

    abstract fun getNotificationOk(): INotification<*>
    abstract fun getNotificationUpdate(): INotification<*>
    abstract fun getNotificationWait(): INotification<*>
    abstract fun getNotificationErr(e: Exception): INotification<*>
    abstract fun getNotificationErr(e: RecorderBase.RecorderException): INotification<*>
    abstract fun getNotificationErr(e: ProcessingException): INotification<*>

    fun updateNotification() {
        notify(getNotificationUpdate())
    }

    override fun onCheckRulesRecord(check: Boolean) {
        super.onCheckRulesRecord(check)
        notify(getNotificationWait())
    }

    override fun onWaitStartRecord(sec: Int) {
        super.onWaitStartRecord(sec)
        notify(getNotificationWait())
    }

    override fun onStartRecord() {
        super.onStartRecord()
        notify(getNotificationOk())
    }

    override fun onRecorderError(e: RecorderBase.RecorderException) {
        super.onRecorderError(e)
        notifyError(getNotificationErr(e))
    }

    override fun onRecorderError(e: ProcessingException) {
        super.onRecorderError(e)
        notifyError(getNotificationErr(e))
    }

    override fun onRecorderError(e: Exception) {
        super.onRecorderError(e)
        notifyError(getNotificationErr(e))
    }

    /**
     * The error stays shown after the service ends, so it leaves the foreground first.
     */
    private fun notifyError(notification: INotification<*>) {
        service.stopForeground(true)
        notify(notification)
    }

    private fun notify(notification: INotification<*>) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFY_ID, notification.build())
    }

    companion object {
        /** The id PelreLinService starts in the foreground with. */
        const val NOTIFY_ID = 1
    }
}
