/*
 * Reports call-recording activity to Amplitude through the shared instance from
 * Amplitude.getInstance(), which initialize sets up with foreground tracking and a custom user id.
 * Record events and user identification both copy the recording settings and the library key and
 * serial. Paired private overloads write these into a JSONObject for event properties or into an
 * Identify for user properties. A JSONException goes to Crashlytics instead of being thrown. A
 * record event is still logged with whatever properties were added before the failure.
 */
package com.PelvoVia.analitics.amplitude

import android.app.Application
import android.content.Context

import com.PelvoVia.General.Settings
import com.PelvoVia.utils.DataHelper
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.crashlytics.android.Crashlytics

import org.json.JSONException
import org.json.JSONObject

object AmplitudeHelper {


    fun initialize(context: Context, app: Application, customId: String) {
        // Foreground tracking takes the Application so Amplitude can follow the app moving to the
        // background and back.
        Amplitude.getInstance().initialize(context, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(app)

        // The set operation replaces any earlier Custom Id value instead of adding to it.
        val identify = Identify().set("Custom Id", customId)
        Amplitude.getInstance().identify(identify)

    }

    /**
     * If a put throws, the keys after it are skipped, but the event below is still logged with the
     * properties already added.
     */
    fun logRecordCreated(durRecSEC: Long, removedFlag: Boolean, callType: Int, filePath: String, settings: Settings) {

        val eventProperties = JSONObject()
        try {
            eventProperties.put("Duration", durRecSEC)
            eventProperties.put("Removed", removedFlag)
            eventProperties.put("Call Type", callType)
            eventProperties.put("File Path", filePath)
            setCombinationsSettings(eventProperties, settings)
            setLicenseReclib(eventProperties, settings)
        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }


        // Adds 1 to a running user-property counter on each recorded call; the true argument sends
        // this identify outside any session.
        val identify = Identify().add("Total Events Records", 1)
        Amplitude.getInstance().identify(identify, true)

        Amplitude.getInstance().logEvent("Record - Created", eventProperties)
    }

    /**
     * Sends only the settings and library properties, with no duration, removal flag, call type or
     * path.
     */
    fun logRecordError(settings: Settings) {
        val eventProperties = JSONObject()
        try {
            setCombinationsSettings(eventProperties, settings)
            setLicenseReclib(eventProperties, settings)
        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }
        Amplitude.getInstance().logEvent("Record - Error", eventProperties)

    }

    /**
     * Uses the same keys as the Identify overload, so a setting has one name as an event property
     * and as a user property.
     */
    private fun setCombinationsSettings(props: JSONObject, settings: Settings) {
        props.put("File Type", settings.callRecord.getFormatFile())
        props.put("Quality AAC", settings.callRecord.getQualityAAC())
        props.put("Quality WAV", settings.callRecord.getQualityWAV())
        props.put("AudioSource Out", settings.callRecord.getAudioSourceOut())
        props.put("Pause Out", settings.callRecord.getPauseBeforeRecordOut())
        props.put("AudioSource Inc", settings.callRecord.getAudioSourceInc())
        props.put("Pause Inc", settings.callRecord.getPauseBeforeRecordInc())
    }

    private fun setLicenseReclib(propsJSON: JSONObject, settings: Settings) {
        propsJSON.put("Key lib", settings.callRecord.getKeyLib())
        propsJSON.put("Serial lib", settings.callRecord.getSerialLib())
    }

    /**
     * Each call overwrites the Plan user property, so the last call wins.
     */
    fun setPlan(licensePurchase: Boolean) {
        val identify = Identify().set("Plan", if (licensePurchase) "Premium" else "Free")
        Amplitude.getInstance().identify(identify)
    }

    fun identifyUser(context: Context, settings: Settings) {
        val identify = Identify()
        try {
            val accountName = DataHelper.getGoogleCloudAccountName(context)
            // Empty emails are skipped, so an empty value never overwrites an email stored
            // earlier.
            if (accountName.length > 0) identify.set("Google Email", accountName)

            val emailSpRec = settings.general.getUserEmailSpRecord()
            if (emailSpRec.length > 0) identify.set("SpRecord Email", emailSpRec)

            setCombinationsSettings(identify, settings)
            setLicenseReclib(identify, settings)

            // If a JSONException is thrown above, this identify is never sent.
            Amplitude.getInstance().identify(identify)
            // The Initialize event goes out only while the flag is set; clearing it after the
            // first send means later calls only update user properties.
            if (settings.general.getSendEventIdentifyUser()) {
                Amplitude.getInstance().logEvent("Identify User - Initialize")

                settings.general.setSendEventIdentifyUser(false)
            }
        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Writes the same keys as user properties, which persist on the user instead of travelling
     * with a single event.
     */
    private fun setCombinationsSettings(identify: Identify, settings: Settings) {
        identify.set("File Type", settings.callRecord.getFormatFile())
        identify.set("Quality AAC", settings.callRecord.getQualityAAC())
        identify.set("Quality WAV", settings.callRecord.getQualityWAV())
        identify.set("AudioSource Out", settings.callRecord.getAudioSourceOut())
        identify.set("Pause Out", settings.callRecord.getPauseBeforeRecordOut())
        identify.set("AudioSource Inc", settings.callRecord.getAudioSourceInc())
        identify.set("Pause Inc", settings.callRecord.getPauseBeforeRecordInc())
    }

    private fun setLicenseReclib(identify: Identify, settings: Settings) {
        identify.set("Key lib", settings.callRecord.getKeyLib())
        identify.set("Serial lib", settings.callRecord.getSerialLib())
    }

}
