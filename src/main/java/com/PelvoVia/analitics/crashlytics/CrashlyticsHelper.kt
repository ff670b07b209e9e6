/*
 * Attaches the current recording settings to Crashlytics as custom keys, so later crash reports
 * carry them; formats and qualities are stored as strings, audio sources and pauses as integers.
 */
package com.PelvoVia.analitics.crashlytics

import com.PelvoVia.General.Settings
import com.crashlytics.android.Crashlytics

object CrashlyticsHelper {

    fun setCombinationsSettings(settings: Settings) {

        // This key has no space, unlike the File Type property sent to Amplitude.
        Crashlytics.setString("FileType", settings.callRecord.getFormatFile())
        Crashlytics.setString("Quality AAC", settings.callRecord.getQualityAAC())
        Crashlytics.setString("Quality WAV", settings.callRecord.getQualityWAV())

        Crashlytics.setInt("AudioSource Out", settings.callRecord.getAudioSourceOut())
        Crashlytics.setInt("Pause Out", settings.callRecord.getPauseBeforeRecordOut())
        Crashlytics.setInt("AudioSource Inc", settings.callRecord.getAudioSourceInc())
        Crashlytics.setInt("Pause Inc", settings.callRecord.getPauseBeforeRecordInc())
    }
}
