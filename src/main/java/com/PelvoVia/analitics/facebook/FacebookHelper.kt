/*
 * Builds Bundles of analytics parameters and sends them through the Facebook AppEventsLogger,
 * either as user properties or as named events. identifyUser, logRecordCreated and logRecordError
 * fill their Bundles through the two private helpers. As a result, user properties and record
 * events carry the same call-recording settings and library license fields. initialize sets the
 * user ID on AppEventsLogger.
 */
package com.PelvoVia.analitics.facebook

import android.content.Context
import android.os.Bundle

import com.PelvoVia.General.Settings
import com.PelvoVia.utils.DataHelper
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventsLogger

object FacebookHelper {

    fun initialize(customId: String) {
        AppEventsLogger.setUserID(customId)
    }

    fun identifyUser(context: Context, settings: Settings) {
        // Each email is added only when non-empty, but its companion "Exist" key is always written
        // as the string "true" or "false", so an empty address still reports its absence.
        val identify = Bundle()
        val googleAcc = DataHelper.getGoogleCloudAccountName(context)
        if (googleAcc.isNotEmpty())
            identify.putString("Google Email", googleAcc)
        identify.putString("Google Email Exist", (googleAcc.isNotEmpty()).toString())
        if (settings.general.userEmailSpRecord.isNotEmpty())
            identify.putString("SpRecord Email", settings.general.userEmailSpRecord)
        identify.putString("SpRecord Email Exist", (settings.general.userEmailSpRecord.isNotEmpty()).toString())
        setCombinationsSettings(identify, settings)
        setLicenseReclib(identify, settings)
        // The empty callback ignores the Graph request response.
        AppEventsLogger.updateUserProperties(identify, GraphRequest.Callback { })
    }

    fun logRecordCreated(logger: AppEventsLogger, durRecSEC: Long, removedFlag: Boolean, callType: Int, filePath: String, settings: Settings) {
        val params = Bundle()
        // The duration value is sent unchanged as a long.
        params.putLong("Duration", durRecSEC)
        params.putInt("Call Type", callType)
        setCombinationsSettings(params, settings)
        setLicenseReclib(params, settings)
        logger.logEvent("Record - Created", params)
    }

    fun logRecordError(logger: AppEventsLogger, settings: Settings) {
        val params = Bundle()
        setCombinationsSettings(params, settings)
        setLicenseReclib(params, settings)
        logger.logEvent("Record - Error", params)
    }

    fun setPlan(logger: AppEventsLogger, licensePurchase: Boolean) {
        val params = Bundle()
        // true gives the label "Premium" and false gives "Free"; the label is sent as a user
        // property, not as an event.
        params.putString("Plan", if (licensePurchase) "Premium" else "Free")
        AppEventsLogger.updateUserProperties(params, GraphRequest.Callback { })
    }


    /**
     * Writes seven fixed keys from settings.callRecord into the given Bundle, replacing any value
     * already stored under the same key; it serves both user-property and event Bundles.
     */
    private fun setCombinationsSettings(identify: Bundle, settings: Settings) {
        identify.putString("File Type", settings.callRecord.formatFile)
        identify.putString("Quality AAC", settings.callRecord.qualityAAC)
        identify.putString("Quality WAV", settings.callRecord.qualityWAV)
        identify.putInt("AudioSource Out", settings.callRecord.audioSourceOut)
        identify.putInt("Pause Out", settings.callRecord.pauseBeforeRecordOut)
        identify.putInt("AudioSource Inc", settings.callRecord.audioSourceInc)
        identify.putInt("Pause Inc", settings.callRecord.pauseBeforeRecordInc)
    }

    /**
     * Adds the library key as a string and its serial as a long under fixed keys, so each Bundle
     * filled here carries both values together.
     */
    private fun setLicenseReclib(identify: Bundle, settings: Settings) {
        identify.putString("Key lib", settings.callRecord.keyLib)
        identify.putLong("Serial lib", settings.callRecord.serialLib)
    }
}
