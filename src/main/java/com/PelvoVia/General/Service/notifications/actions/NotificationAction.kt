/*
 * Contract for the step run when a push notification is opened, given its payload.
 */
package com.PelvoVia.General.Service.notifications.actions

import android.content.Context
import android.os.Bundle

interface NotificationAction {

    fun run(context: Context, data: Bundle)
}
