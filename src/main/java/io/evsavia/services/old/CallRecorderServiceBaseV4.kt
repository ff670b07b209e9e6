package io.evsavia.services.old

import android.app.Service
import android.content.Intent
import android.os.IBinder

import io.evsavia.services.processing.IProcessing

abstract class CallRecorderServiceBaseV4 : Service()
{
    object Constants
    {
        var ACTION_RECEIVER_UPDATE_NOTIFICATION = "ACTION_RECEIVER_UPDATE_NOTIFICATION"
    }

    /**
     * A subclass must assign this before super.onCreate(). Otherwise onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var processing: IProcessing

    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    override fun onCreate()
    {
        super.onCreate()
        processing.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)
        // The Service lifecycle is handed to processing.
        return processing.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy()
    {
        processing.onDestroy()
        super.onDestroy()
    }
}
