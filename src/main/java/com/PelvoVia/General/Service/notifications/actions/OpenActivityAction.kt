/*
 * Starts an activity chosen by the payload's "screen_name" and copies every payload entry into the
 * launching Intent as a string extra.
 */
package com.PelvoVia.General.Service.notifications.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.PelvoVia.General.Activity.NotificationMessageActivity
import com.PelvoVia.license.OfferActivity

class OpenActivityAction : NotificationAction {

    override fun run(context: Context, data: Bundle) {
        val activityClass = getScreenClass(data.getString("screen_name"))
        val intent = when (activityClass) {
            null -> context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
            else -> Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                // Values are read with getString, which matches the service storing only strings
                // in the bundle.
                data.keySet().forEach { k -> putExtra(k, data.getString(k)) }
            }
        }
        context.startActivity(intent)
    }

    private fun getScreenClass(screenName: String?): Class<*>? {
        // A missing, null or unknown name falls back to NotificationMessageActivity.
        return when (screenName) {
            "license_screen" -> OfferActivity::class.java
            "notification_screen" -> NotificationMessageActivity::class.java
            else -> NotificationMessageActivity::class.java
        }
    }
}
