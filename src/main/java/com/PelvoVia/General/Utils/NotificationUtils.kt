/*
 * Supplies the app's single notification channel id and creates the channel on Android O and
 * later. getChannelId creates the channel only when it is missing, while createNotificationChannel
 * always calls createChannel, which does nothing below O.
 */
package com.PelvoVia.General.Utils

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.PelvoVia.R

object NotificationUtils {

    private var CHANNEL_ID = "channel_01"

    fun getChannelId(context: Context): String {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels do not exist below O, so the id is returned without a lookup, and
        // NotificationCompat ignores it there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID)
            if (mChannel == null) {
                NotificationUtils.createChannel(context, mNotificationManager)
            }
        }

        return CHANNEL_ID
    }

    fun createNotificationChannel(context: Context) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationUtils.createChannel(context, mNotificationManager)
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private fun createChannel(context: Context, mNotificationManager: NotificationManager) {

        // This runtime check is what guards the call, because @TargetApi only silences lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            // With low importance, notifications show without sound. Once the channel exists,
            // creating it again does not change its importance.
            val importance = NotificationManager.IMPORTANCE_LOW


            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)

            // Configure the notification channel.
            mChannel.description = description

            mNotificationManager.createNotificationChannel(mChannel)
        }
    }
}
