/*
 * Turns each incoming Firebase message into a local notification whose tap sends a broadcast to
 * NotificationsReceiver. onMessageReceived copies the data map into a Bundle, picks the title and
 * body, and puts the bundle under "push" in an Intent aimed at the receiver. showNotification
 * wraps that Intent in a PendingIntent and posts it on the channel that NotificationUtils
 * supplies.
 */
package com.PelvoVia.General.Service.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PelreLinFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Because the id is fixed, each new notification replaces the one already on screen
         * instead of stacking.
         */
        val NOTIFY_ID = 1002
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val context = getApplicationContext()

        val notification = remoteMessage.notification
        val data = Bundle()
        remoteMessage.data.forEach { (key, value) -> data.putString(key, value) }

        // Values from the notification block win, with the data keys "title" and "body" as the
        // fallback, so either may end up null.
        val title = notification?.title ?: data.getString("title")
        val description = notification?.body ?: data.getString("body")

        val intent = Intent(context, NotificationsReceiver::class.java)
        intent.putExtra("push", data)
        showNotification(context, intent, title, description)
    }

    private fun showNotification(context: Context, sourceIntent: Intent, title: String?, description: String?) {
        val notBuilder = NotificationCompat.Builder(context, NotificationUtils.getChannelId(context))
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(
                        context,
                        0,
                        sourceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFY_ID, notBuilder.build())
    }
}
