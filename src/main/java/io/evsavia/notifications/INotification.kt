package io.evsavia.notifications

import android.app.Notification

/**
 * A notification built from the state of a T (the processing that shows it).
 */
interface INotification<T> {
    fun build(): Notification
}
