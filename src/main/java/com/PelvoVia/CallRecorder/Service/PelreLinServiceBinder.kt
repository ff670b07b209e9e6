/*
 * Binder returned to clients so they can reach the bound service.
 */
package com.PelvoVia.CallRecorder.Service

import android.app.Service
import android.os.Binder

class PelreLinServiceBinder<T : Service>(val boundService: T) : Binder() {
    val service: T
        get() = boundService
}
