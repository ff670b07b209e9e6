// Stand-in for Anko's Context helpers: notificationManager and toast.
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context
import android.widget.Toast

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
