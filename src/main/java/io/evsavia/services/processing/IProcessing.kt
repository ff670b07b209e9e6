package io.evsavia.services.processing

import android.content.Intent

/**
 * The part of a service's lifecycle that a processing takes over.
 */
interface IProcessing {
    fun onCreate()
    fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
    fun onDestroy()
}
