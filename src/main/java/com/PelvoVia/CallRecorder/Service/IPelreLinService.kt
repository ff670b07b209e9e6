/*
 * Lets a bound client register listeners and read the current recording's id and duration.
 */
package com.PelvoVia.CallRecorder.Service

interface IPelreLinService {
    fun addServiceListener(listener: CallRecorderServiceListener)
    fun removeServiceListener(listener: CallRecorderServiceListener)
    fun getIdRecord(): Int
    fun getDurationRecord(): Long
}
