/*
 * Writes broadcast state to an SLF4J logger at debug level. One function walks an Intent's extras.
 * The other reads a BroadcastReceiver's result data, result code, abort flag and result extras.
 * Both put start and end messages around their per-key "key - value" lines.
 */
package com.PelvoVia.logs

import android.content.BroadcastReceiver
import android.content.Intent

import org.slf4j.Logger

object LogsHelper {

    fun logIntentCallReceiver(log: Logger, intent: Intent) {
        log.debug(" Начали считывать данные интента...")

        // With no extras, the let block is skipped, so only the two marker lines are logged.
        intent.extras?.let {
            for (key in it.keySet()) {
                // A key mapped to null is logged with an empty value rather than the text null.
                val valueLog = (it[key]?.toString() ?: "")

                val msg = " " + " " +
                        " " + key + " - " + valueLog

                log.debug(msg)
            }
        }

        log.debug(" Закончили считывать данные интента.")
    }

    fun logCallReceiver(log: Logger, receiver: BroadcastReceiver) {
        try {
            var msg: String? = " " + "Значение getResultData(): " + receiver.resultData
            log.debug(msg)

            msg = " " + "Значение getResultCode(): " +
                    receiver.resultCode
            log.debug(msg)

            msg = " " + "Значение getAbortBroadcast(): " +
                    receiver.abortBroadcast
            log.debug(msg)

            // Passing false stops the receiver from creating an empty Bundle, so this is null when
            // no result extras exist and the block below is skipped.
            val bundle = receiver.getResultExtras(false)
            if ( bundle != null) {
                log.debug(" Начали считывать данные getResultExtras...")
                var str: String
                for (key in bundle.keySet()) {
                    str = (bundle.get(key)?.toString() ?: "")
                    val msg = " " + " " + " " + key + " - " + str
                    log.debug(msg)
                }

                log.debug(" Закончили считывать данные getResultExtras.")
            }
        } catch (ex: Exception) {
            // Any failure while reading the receiver is logged and its stack trace printed; it is
            // not rethrown to the caller.
            log.debug(" Произошла ошибка при считывани данных из Receiver")
            ex.printStackTrace()
        }

    }

}
