/*
 * Builds the notification for an automatically handled call. The caller chooses the start or stop
 * button, and all construction is handed to the shared genNotification with manual mode off.
 */
package com.PelvoVia.CallRecorder.notifications

import android.app.Notification
import android.content.Context

import com.PelvoVia.CallRecorder.Service.CallRecorderService

import io.evsavia.notifications.INotification
import io.evsavia.services.processing.ProcessingBase

class PelreLinNotification(val processing: ProcessingBase) :
    INotification<ProcessingBase> {

    override fun build(): Notification {
        return null!!
    }

    fun genRecordNotification(
            context: Context,
            buttonAction: CallRecorderService.NotifyButtonAction,
            phoneSubscr: String,
            typeCall: Int,
            valueFav: Boolean,
            tickerShow: Boolean,
            btnEditVisible: Boolean,
            btnFavVisible: Boolean,
            btnAddMarkVisible: Boolean
    ): Notification {
        // With manual mode false and a pause of 0, genNotification uses the recording-OK icons and
        // the start-of-record ticker, and the pause value is never read.
        return genNotification(context, phoneSubscr, typeCall, buttonAction,
                valueFav, tickerShow, false, 0, btnEditVisible, btnFavVisible, btnAddMarkVisible)
    }
}
