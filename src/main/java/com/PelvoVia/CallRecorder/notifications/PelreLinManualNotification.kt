/*
 * Builds the notification shown while a call waits for the user to start recording by hand. It
 * fixes the button to start recording, turns manual mode on and passes the pause length, leaving
 * layout and intents to the shared genNotification.
 */
package com.PelvoVia.CallRecorder.notifications

import android.app.Notification
import android.content.Context

import com.PelvoVia.CallRecorder.Service.CallRecorderService

import io.evsavia.notifications.INotification
import io.evsavia.services.processing.ProcessingBase

class PelreLinManualNotification(val processing: ProcessingBase) :
    INotification<ProcessingBase> {

    override fun build(): Notification {
        return null!!
    }

    fun genRecordManualNotification(
            context: Context,
            phoneSubscr: String,
            typeCall: Int,
            valueFav: Boolean,
            valuePause: Int,
            tickerShow: Boolean,
            btnEditVisible: Boolean,
            btnFavVisible: Boolean,
            btnAddMarkVisible: Boolean
    ): Notification {
        // With manualMode true, genNotification picks the waiting icons and a pause ticker built
        // from valuePause, and drops the ticker when valuePause is 0 or less.
        return genNotification(context, phoneSubscr, typeCall, CallRecorderService.NotifyButtonAction.StartRecord,
                valueFav, tickerShow, true, valuePause, btnEditVisible, btnFavVisible, btnAddMarkVisible)
    }
}
