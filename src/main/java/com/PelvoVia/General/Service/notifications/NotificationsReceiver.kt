/*
 * Handles the broadcast sent when the user taps a push notification. It reads the payload bundle,
 * reports the open to the app events logger, and then hands the bundle to the NotificationAction
 * chosen by its "action" string.
 */
package com.PelvoVia.General.Service.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.PelvoVia.General.Service.notifications.actions.NotificationAction
import com.PelvoVia.General.Service.notifications.actions.OpenActivityAction
import com.PelvoVia.General.Service.notifications.actions.OpenUrlAction
import com.facebook.appevents.AppEventsLogger

class NotificationsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NotificationsReceiver", "onReceive");

        // "push" is the Bundle attached by PelreLinFirebaseMessagingService. A missing action
        // becomes "", which getAction maps to OpenActivityAction.
        val data = intent.getBundleExtra("push")
        val actionName = data?.getString("action") ?: ""
        if (data != null) {
            // The open is logged only when a payload exists, and intent.action is forwarded
            // unchanged as the logger's action argument.
            AppEventsLogger.newLogger(context).logPushNotificationOpen(data, intent.action)
        }
        getAction(actionName)?.run(context, data)
    }

    /**
     * Every name produces an action, so this never returns null. "open_screen", unknown names and
     * the empty default all give OpenActivityAction.
     */
    private fun getAction(actionName: String?): NotificationAction? {
        return when (actionName) {
            "open_url" -> OpenUrlAction()
            "open_screen" -> OpenActivityAction()
            else -> OpenActivityAction()
        }
    }
}
