/*
 * Wraps a FirebaseAnalytics instance and logs a select-content event whose only parameter is the
 * given content type.
 */
package com.PelvoVia.analitics

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class Events(val fa: FirebaseAnalytics) {
    fun selectContent(count: Int, contentType: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        fa.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

}
