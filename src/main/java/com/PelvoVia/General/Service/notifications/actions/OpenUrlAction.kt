/*
 * Opens MainActivity with ACTION_VIEW and passes the whole payload under "push". The link itself
 * is not extracted here.
 */
package com.PelvoVia.General.Service.notifications.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.PelvoVia.General.Activity.MainActivity

class OpenUrlAction : NotificationAction {

    companion object {
        /** The payload's key for the link that MainActivity opens. */
        const val URL = "url"
    }

    override fun run(context: Context, data: Bundle) {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).putExtra("push", data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent)
    }
}
