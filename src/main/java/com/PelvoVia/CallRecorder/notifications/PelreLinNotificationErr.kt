/*
 * Builds the notification shown when recording fails. Tapping it opens ErrorActivity, which
 * receives the message, comment and error report as intent extras. The notification closes itself
 * when tapped, and its style depends on the Android version.
 */
package com.PelvoVia.CallRecorder.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.PelvoVia.CallRecorder.Service.CallRecorderService
import com.PelvoVia.General.Activity.ErrorActivity
import com.PelvoVia.General.Core.ErrorReporter
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.R

import io.evsavia.notifications.INotification
import io.evsavia.services.processing.ProcessingBase

class PelreLinNotificationErr(
        val processing: ProcessingBase,
        val exception: Exception?
) : INotification<ProcessingBase> {

    override fun build(): Notification {
        return null!!
    }

    /**
     * Ignores vibrate and sound when building the notification, so a caller's choice for them does
     * not change its output.
     */
    fun genErrorNotification(
            context: Context,
            messageErr: String,
            commentErr: String,
            report: ErrorReporter.Report,
            vibrate: CallRecorderService.NotifyVibrate,
            sound: Boolean,
            tickerShow: Boolean
    ): Notification {
        val builder = NotificationCompat.Builder(context, NotificationUtils.getChannelId(context))

        val intent = Intent(context, ErrorActivity::class.java)
        // These extra keys form the contract with ErrorActivity, which must read the same names.
        intent.putExtra("EXT_MESSAGE", messageErr)
        intent.putExtra("EXT_COMMENT", commentErr)
        intent.putExtra("EXT_PATH_REPORT", report.path)
        intent.putExtra("EXT_TEXT_REPORT", report.text)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for ErrorActivity, so
        // each new error replaces the extras. An older error notification then opens the newest
        // report.
        val intentPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (tickerShow) builder.setTicker(context.getString(R.string.notify_msg_ErrRec))
        // On Lollipop and later, an accent color is set and the _5 small icon is used. Older
        // versions get the legacy icon and no color.
        val smallIconWhite = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.resources.getColor(R.color.clr_primary))
            R.drawable.ic_stat_notify_rec_err_small_5
        } else {
            @Suppress("DEPRECATION")
            R.drawable.ic_stat_notify_rec_err_small
        }
        // Auto-cancel removes the error notification once the user taps it, unlike the ongoing
        // recording notification.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_stat_notify_rec_err_large))
                .setSmallIcon(smallIconWhite)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notify_msg_ErrRec))
                .setContentText(context.getString(R.string.notify_msg_ClickOpenError))
                .setContentIntent(intentPending)

        return builder.build()
    }
}
