/*
 * Keeps the app events logger's push registration id in step with the Firebase instance token. On
 * each refresh it reads the current token and passes it on. Any exception is reported to
 * Crashlytics and logged instead of being propagated.
 */
package com.PelvoVia.General.Service.notifications

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import org.slf4j.LoggerFactory

class PelreLinInstanceIdService : FirebaseInstanceIdService() {

    private val log = LoggerFactory.getLogger("PelreLinInstanceIdService")

    /**
     * Called when the InstanceID token is updated; passes the new token to the
     * Facebook app events logger.
     */
    override fun onTokenRefresh() {
        try {
            // onTokenRefresh receives no token, so the current one is read from FirebaseInstanceId
            // here.
            val refreshedToken = FirebaseInstanceId.getInstance().token
            AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken)
            log.info("PelreLinInstanceIdService", "Token refreshed")
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
            log.error("PelreLinInstanceIdService", Unit)
            Log.e("PelreLinService", "Failed to complete token refresh", e)
        }
    }

}
