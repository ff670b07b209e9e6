/*
 * Runs a foreground Android service that passes its lifecycle callbacks to a
 * CallRecorderProcessing instance and exposes that instance's listeners, id and duration through
 * IPelreLinService. Clients that bind get a PelreLinServiceBinder holding this service. onCreate
 * must run first, since it creates processing.
 */
package com.PelvoVia.CallRecorder.Service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.PelvoVia.CallRecorder.notifications.CRNW
import com.PelvoVia.General.Utils.WorkerUtils

import io.evsavia.services.processing.IProcessing
import io.evsavia.services.processing.ProcessingBaseNotification

class PelreLinService : Service(), IPelreLinService{
    lateinit var processing : IProcessing
    private val mBinder =
        PelreLinServiceBinder(this)


    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        processing = CallRecorderProcessing(
            this
        )
        // Posts the foreground notification before processing.onCreate, so the service is already
        // in the foreground during that setup.
        startForeground(ProcessingBaseNotification.NOTIFY_ID, CRNW(applicationContext, "", -1, false, false, 0, false, false, false).build())
        processing.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The processing object's return value tells Android how to restart the service if it is
        // killed.
        return processing.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Returning false means onRebind is never called for later binds.
        return false
    }

    override fun onDestroy() {
        processing.onDestroy()
        WorkerUtils.checkingRecLicenseWork(this as Context, true)
        super.onDestroy()
    }

    override fun getIdRecord(): Int {
        // Throws ClassCastException if processing holds another IProcessing type.
        return (processing as CallRecorderProcessing).idRecord
    }

    override fun addServiceListener(listener: CallRecorderServiceListener) {
        (processing as CallRecorderProcessing).addServiceListener(listener)
    }

    override fun removeServiceListener(listener: CallRecorderServiceListener) {
        (processing as CallRecorderProcessing).removeServiceListener(listener)
    }

    override fun getDurationRecord(): Long {
        return (processing as CallRecorderProcessing).durationRecord

    }
}
